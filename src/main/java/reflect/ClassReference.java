package reflect;

/**
 * A class, as the owner of callables.
 */
public interface ClassReference extends ClassContainer {
}
