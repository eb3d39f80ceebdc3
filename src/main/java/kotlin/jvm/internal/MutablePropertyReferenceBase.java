/*
 * Base of mutable property references. Equality and hashing use owner, name and signature, and
 * equals also compares the bound receiver. toString prefers the reflected form obtained through
 * compute.
 */
package kotlin.jvm.internal;

import reflect.ReflectedCallable;
import reflect.ReflectedMutableProperty;

public abstract class MutablePropertyReferenceBase extends CallableReferenceBase implements ReflectedMutableProperty {
    public MutablePropertyReferenceBase() {
    }

    public MutablePropertyReferenceBase(Object receiver, Class owner, String name, String signature, int flags) {
        // Only the lowest bit of flags is passed on, as a boolean.
        super(receiver, owner, name, signature, (flags & 1) == 1);
    }

    @Override
    protected ReflectedMutableProperty getReflected() {
        // Narrows the inherited reflected object; a result that is not a ReflectedMutableProperty
        // throws ClassCastException.
        return (ReflectedMutableProperty) super.getReflected();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof MutablePropertyReferenceBase) {
            MutablePropertyReferenceBase other = (MutablePropertyReferenceBase) obj;
            // Two references to one property on different bound receivers are unequal, though
            // their hash codes match, since hashCode leaves the receiver out.
            if (getOwner().equals(other.getOwner()) && getName().equals(other.getName()) && getSignature().equals(other.getSignature()) && Checks.areEqual(getBoundReceiver(), other.getBoundReceiver())) {
                return true;
            }
            return false;
        } else if (obj instanceof ReflectedMutableProperty) {
            // Against any other reflected mutable property, the answer comes from that object's
            // equals applied to this reference's computed reflection.
            return obj.equals(compute());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return (getOwner().hashCode() * 31 + getName().hashCode()) * 31 + getSignature().hashCode();
    }

    @Override
    public String toString() {
        ReflectedCallable reflected = compute();
        // If computing gives back this same object, full reflection is absent and a fixed
        // description is used.
        if (reflected != this) {
            return reflected.toString();
        }
        return "property " + getName() + " (Kotlin reflection is not available)";
    }
}
