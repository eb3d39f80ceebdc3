/*
 * Its getter() returns the Getter type nested in ReflectedMutableProperty1.
 */
package reflect;

/**
 * Property with one receiver.
 */
public interface ReflectedProperty1 extends ReflectedCallable {
    Object get(Object receiver);

    Object invoke(Object receiver);

    ReflectedMutableProperty1.Getter getter();
}
