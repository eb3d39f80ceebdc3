package sequences;

import kotlin.sequences.Sequence;

/**
 * Sequence of elements, iterated lazily.
 */
public interface ElementSequence<T> extends Sequence<T> {
}
