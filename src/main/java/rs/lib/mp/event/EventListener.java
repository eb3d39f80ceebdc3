package rs.lib.mp.event;

/**
 * Receives the values that a signal dispatches. Written in Java so that Kotlin listeners may take
 * the value as nullable or not.
 */
public interface EventListener<T> {
    void onEvent(T value);
}
