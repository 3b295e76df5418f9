// Stand-in for the Kotlin standard library's listOf(vararg): a fixed-size list over the array.
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class Lists {
    @SafeVarargs
    public static <T> List<T> listOf(T... elements) {
        return Arrays.asList(elements);
    }
}
