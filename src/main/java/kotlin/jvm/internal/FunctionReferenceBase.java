package kotlin.jvm.internal;

import reflect.ReflectedCallable;
import reflect.ReflectedElement;

/**
 * Function reference with a fixed number of parameters; only the lowest bit of flags
 * (top-level) is kept.
 */
public class FunctionReferenceBase extends CallableReferenceBase implements FunctionWithArity, ReflectedElement {
    private final int arity;

    public FunctionReferenceBase(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, (flags & 1) == 1);
        this.arity = arity;
    }

    @Override
    public int getArity() {
        return arity;
    }

    @Override
    protected ReflectedCallable computeReflected() {
        return Reflections.function(this);
    }
}
