package kotlin.jvm.internal;

/**
 * Property reference; only the lowest bit of flags (top-level) is kept.
 */
public abstract class PropertyReferenceBase extends CallableReferenceBase {
    public PropertyReferenceBase(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, (flags & 1) == 1);
    }
}
