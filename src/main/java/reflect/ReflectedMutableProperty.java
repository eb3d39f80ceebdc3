package reflect;

/**
 * A property that can be written.
 */
public interface ReflectedMutableProperty extends ReflectedCallable {
}
