// Stand-in for the Kotlin compiler's data-class hash step: folds one string into a running hash.
package unnamed;

public final class HashUtils {
    public static int combine(String value, int result, int multiplier) {
        // Adds before multiplying, unlike Kotlin data classes, which multiply then add.
        return (value.hashCode() + result) * multiplier;
    }

    public static int addHash(String value, int result, int multiplier) {
        return combine(value, result, multiplier);
    }
}
