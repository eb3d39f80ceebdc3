package app.ui2;

/**
 * A built request, handed from a ModelBuilder to a loader.
 */
public class Model {
}
