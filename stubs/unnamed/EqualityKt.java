// Stand-in for the Kotlin standard library's null-safe equality, Collection.indices and Int.coerceIn.
package unnamed;

import java.util.Objects;

public final class EqualityKt {
    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    /** The indices 0 until size. */
    public static IndexRange indices(int size) {
        return new IndexRange(0, size - 1);
    }

    public static int coerceIn(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
