// Stand-in for the Kotlin standard library's constrainOnce: a sequence that may be iterated only once.
package unnamed;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public final class OnceSequence implements Iterable<Object> {
    private final AtomicReference<Iterable<Object>> source;

    public OnceSequence(Iterable<Object> source) {
        this.source = new AtomicReference<>(source);
    }

    @Override
    public Iterator<Object> iterator() {
        Iterable<Object> sequence = source.getAndSet(null);
        if (sequence == null) throw new IllegalStateException("This sequence can be consumed only once.");
        return sequence.iterator();
    }
}
