package app.util;

/**
 * Base of LazyKt.
 */
public class LazyBase {
}
