/*
 * The three thread-safety choices accepted by LazyKt.lazyWithMode.
 */
package app.util;

public enum ThreadSafetyMode
{
    SYNCHRONIZED,
    PUBLICATION,
    NONE;

}
