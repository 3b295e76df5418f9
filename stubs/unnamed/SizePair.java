// Stand-in for the Kotlin standard library's Pair.
package unnamed;

public final class SizePair {
    public final Object first;
    public final Object second;

    public SizePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
