/*
 * A function reference with three ways to name its target: an explicit receiver, no receiver
 * through CallableReferenceBase.NO_RECEIVER, or an owner given as a ClassContainer whose Java
 * class becomes the owner.
 */
package kotlin.jvm.internal;

import reflect.ClassContainer;
import reflect.ClassReference;

public class o_2 extends FunctionReferenceBase {
    public o_2(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }

    public o_2(int arity, Class owner, String name, String signature, int flags) {
        // Same as the receiver form, with NO_RECEIVER filled in.
        super(arity, CallableReferenceBase.NO_RECEIVER, owner, name, signature, flags);
    }

    /**
     * Flags become 0 for a ClassReference owner and 1 otherwise; an owner that is not ClassBasedContainer throws
     * ClassCastException.
     */
    public o_2(int arity, ClassContainer owner, String name, String signature) {
        super(arity, CallableReferenceBase.NO_RECEIVER, ((ClassBasedContainer) owner).getJClass(), name, signature, owner instanceof ClassReference ? 0 : 1);
    }
}
