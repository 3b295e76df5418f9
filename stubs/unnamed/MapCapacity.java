// Stand-in for the Kotlin standard library's mapCapacity: a hash map capacity that holds the given count without rehashing.
package unnamed;

public final class MapCapacity {
    public static int capacity(int expectedSize) {
        if (expectedSize < 3) return expectedSize + 1;
        if (expectedSize < (1 << 30)) return (int) (expectedSize / 0.75f + 1.0f);
        return Integer.MAX_VALUE;
    }
}
