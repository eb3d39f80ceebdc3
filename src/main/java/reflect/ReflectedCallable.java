package reflect;

/**
 * A callable: a function or a property.
 */
public interface ReflectedCallable {
}
