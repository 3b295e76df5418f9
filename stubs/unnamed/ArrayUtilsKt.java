// Stand-in for the Kotlin standard library's Array.filterNotNull.
package unnamed;

import java.util.ArrayList;

public final class ArrayUtilsKt {
    public static <T> ArrayList<T> filterNotNull(T[] array) {
        ArrayList<T> result = new ArrayList<>();
        for (T element : array) {
            if (element != null) result.add(element);
        }
        return result;
    }
}
