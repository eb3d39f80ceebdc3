/*
 * Read-only property reference without a receiver. computeReflected asks the shared factory in
 * Reflections through property0, and getter reaches the reflected property's getter through the
 * inherited getReflected.
 */
package kotlin.jvm.internal;

import reflect.ReflectedCallable;
import reflect.ReflectedProperty0;
import reflect.ReflectedProperty2;

/**
 * Property with no receiver, so invoke() takes no arguments and returns get().
 */
public abstract class PropertyReference0Base extends PropertyReferenceBase implements ReflectedProperty0 {
    public PropertyReference0Base(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }

    @Override
    public ReflectedProperty2.Getter getter() {
        // Casts the result of getReflected to ReflectedProperty0; any other type throws
        // ClassCastException.
        return ((ReflectedProperty0) getReflected()).getter();
    }

    @Override
	protected ReflectedCallable computeReflected() {
        return Reflections.property0(this);
    }

    @Override
    public Object invoke() {
        return get();
    }
}
