package reflect;

/**
 * Property with two receivers.
 */
public interface ReflectedProperty2 extends ReflectedCallable {
    /**
     * The property's getter, as a function.
     */
    interface Getter extends ReflectedElement {
    }
}
