// Stand-in for the Kotlin standard library's Iterator.asSequence: a sequence over an existing iterator.
package unnamed;

import java.util.Iterator;

public final class IteratorSequence implements Iterable<Object> {
    private final Iterator<?> iterator;

    public IteratorSequence(int kind, Iterator<?> iterator) {
        this.iterator = iterator;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<Object> iterator() {
        return (Iterator<Object>) iterator;
    }
}
