/*
 * Mutable property reference read through one receiver. Reflections hands its reflected form to
 * the shared factory, and invoke simply forwards to get.
 */
package kotlin.jvm.internal;

import reflect.ReflectedCallable;
import reflect.ReflectedMutableProperty1;

/**
 * Mutable property with one receiver; invoke(receiver) is the same as get(receiver).
 */
public abstract class MutablePropertyReference1Base extends MutablePropertyReferenceBase implements ReflectedMutableProperty1 {
    public MutablePropertyReference1Base(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }

    @Override
    public ReflectedMutableProperty1.Getter getter() {
        // The reflected object is cast, so it must be a ReflectedMutableProperty1, or a
        // ClassCastException is thrown.
        return ((ReflectedMutableProperty1) getReflected()).getter();
    }

    @Override
    protected ReflectedCallable computeReflected() {
        return Reflections.mutableProperty1(this);
    }

    @Override
    public Object invoke(Object receiver) {
        return get(receiver);
    }
}
