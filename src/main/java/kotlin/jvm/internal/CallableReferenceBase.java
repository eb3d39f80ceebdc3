package kotlin.jvm.internal;

import java.io.Serializable;

import reflect.ClassContainer;
import reflect.ReflectedCallable;

/**
 * Reference to a function or property: its owner class, name and signature, and the receiver it
 * is bound to (NO_RECEIVER when unbound). The full reflection object is computed once, by the
 * subclass; when the factory gives back the reference itself, reflection is not available.
 */
public abstract class CallableReferenceBase implements ReflectedCallable, Serializable {
    public static final Object NO_RECEIVER = new Object();

    private transient ReflectedCallable reflected;
    protected final Object receiver;
    private final Class owner;
    private final String name;
    private final String signature;
    private final boolean isTopLevel;

    public CallableReferenceBase() {
        this(NO_RECEIVER, null, null, null, false);
    }

    protected CallableReferenceBase(Object receiver, Class owner, String name, String signature, boolean isTopLevel) {
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.isTopLevel = isTopLevel;
    }

    protected abstract ReflectedCallable computeReflected();

    public ReflectedCallable compute() {
        ReflectedCallable result = reflected;
        if (result == null) {
            result = computeReflected();
            reflected = result;
        }
        return result;
    }

    protected ReflectedCallable getReflected() {
        ReflectedCallable result = compute();
        if (result == this) {
            throw new UnsupportedOperationException("Kotlin reflection is not available");
        }
        return result;
    }

    public Object getBoundReceiver() {
        return receiver;
    }

    /**
     * The package for a top-level callable, else the class; null when no owner was given.
     */
    public ClassContainer getOwner() {
        if (owner == null) {
            return null;
        }
        return isTopLevel ? Reflections.createPackageReference(owner) : Reflections.createClassReference(owner);
    }

    public String getName() {
        return name;
    }

    public String getSignature() {
        return signature;
    }
}
