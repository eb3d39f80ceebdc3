package kotlin.jvm.internal;

/**
 * Property reference; only the lowest bit of flags (top-level) is kept.
 */
public abstract class x_2 extends e_2 {
    public x_2(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, (flags & 1) == 1);
    }
}
