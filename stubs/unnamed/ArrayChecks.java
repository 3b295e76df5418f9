// Stand-in for the Kotlin standard library's Array.contains.
package unnamed;

import java.util.Arrays;

public final class ArrayChecks {
    public static <T> boolean contains(T[] array, T element) {
        return Arrays.asList(array).contains(element);
    }
}
