package app.ui2;

/**
 * Options that callers subclass to listen to a loader.
 */
public class Options2 extends Options {
}
