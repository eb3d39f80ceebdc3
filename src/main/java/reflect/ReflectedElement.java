package reflect;

/**
 * A function.
 */
public interface ReflectedElement extends ReflectedCallable {
}
