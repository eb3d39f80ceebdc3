/*
 * Read-only property reference with two receivers. It binds none, passing NO_RECEIVER upward, and
 * its reflected form comes from Reflections.property2.
 */
package kotlin.jvm.internal;

import reflect.ReflectedCallable;
import reflect.ReflectedProperty2;

/**
 * Property with two receivers.
 */
public abstract class PropertyReference2Base extends PropertyReferenceBase implements ReflectedProperty2 {
    public PropertyReference2Base(Class owner, String name, String signature, int flags) {
        super(NO_RECEIVER, owner, name, signature, flags);
    }

    @Override
    protected ReflectedCallable computeReflected() {
        return Reflections.property2(this);
    }
}
