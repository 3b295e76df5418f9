// Stand-in for the Kotlin standard library's EmptyList object: the same list as EmptyLists.EMPTY.
package unnamed;

import java.util.List;

public final class EmptyListHolder {
    public static final List INSTANCE = EmptyLists.EMPTY;
}
