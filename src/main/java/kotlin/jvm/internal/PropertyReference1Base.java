/*
 * Read-only property reference with one receiver. computeReflected asks the shared factory in
 * Reflections through property1, and getter is taken from the reflected property that the
 * inherited getReflected returns.
 */
package kotlin.jvm.internal;

import reflect.ReflectedCallable;
import reflect.ReflectedMutableProperty1;
import reflect.ReflectedProperty1;

/**
 * Property with one receiver; invoke(receiver) simply returns get(receiver).
 */
public abstract class PropertyReference1Base extends PropertyReferenceBase implements ReflectedProperty1 {
    public PropertyReference1Base(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }

    @Override
    public ReflectedMutableProperty1.Getter getter() {
        // The cast requires the reflected object to be a ReflectedProperty1, else a
        // ClassCastException is thrown.
        return ((ReflectedProperty1) getReflected()).getter();
    }

    @Override
    protected ReflectedCallable computeReflected() {
        return Reflections.property1(this);
    }

    @Override
    public Object invoke(Object receiver) {
        return get(receiver);
    }
}
