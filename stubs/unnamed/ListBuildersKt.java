// Stand-in for the Kotlin standard library's listOf(vararg) and listOf(element).
package unnamed;

import java.util.Collections;
import java.util.List;

public final class ListBuildersKt {
    @SafeVarargs
    public static <T> List<T> listOf(T... elements) {
        return Lists.listOf(elements);
    }

    public static <T> List<T> singletonList(T element) {
        return Collections.singletonList(element);
    }
}
