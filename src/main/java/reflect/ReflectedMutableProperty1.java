package reflect;

/**
 * Mutable property with one receiver.
 */
public interface ReflectedMutableProperty1 extends ReflectedMutableProperty {
    Object get(Object receiver);

    Object invoke(Object receiver);

    Getter getter();

    /**
     * The property's getter, as a function.
     */
    interface Getter extends ReflectedElement {
    }
}
