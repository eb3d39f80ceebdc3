package iterators;

/**
 * Marks an iterator that does not support remove.
 */
public interface ReadOnlyIterator {
}
