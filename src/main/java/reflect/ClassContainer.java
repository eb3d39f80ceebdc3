package reflect;

/**
 * Declares callables: a class or a package (file facade).
 */
public interface ClassContainer {
}
