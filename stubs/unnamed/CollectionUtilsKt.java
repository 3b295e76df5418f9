// Stand-in for the Kotlin standard library's collection helpers (firstOrNull, getOrNull, plus, joinToString, toList).
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class CollectionUtilsKt {
    public static Object firstOrNull(Iterable<?> iterable) {
        Iterator<?> iterator = iterable.iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }

    public static Object getOrNull(List<?> list, int index) {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public static ArrayList plus(Collection<?> first, Collection<?> second) {
        ArrayList<Object> result = new ArrayList<>(first.size() + second.size());
        result.addAll(first);
        result.addAll(second);
        return result;
    }

    /** Joins the elements' strings with the separator; prefix null means none. The mask names Kotlin's defaulted arguments, which are what this does. */
    public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix, int mask) {
        StringBuilder builder = new StringBuilder(prefix == null ? "" : prefix);
        String between = "";
        for (Object item : items) {
            builder.append(between).append(item);
            between = separator.toString();
        }
        return builder.toString();
    }

    public static List toList(Iterable<?> iterable) {
        ArrayList<Object> result = new ArrayList<>();
        for (Object item : iterable) result.add(item);
        return result;
    }
}
