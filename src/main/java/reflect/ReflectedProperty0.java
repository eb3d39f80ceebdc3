package reflect;

/**
 * Property with no receiver.
 */
public interface ReflectedProperty0 extends ReflectedCallable {
    Object get();

    Object invoke();

    ReflectedProperty2.Getter getter();
}
