package kotlin.jvm.internal;

import java.io.Serializable;

/**
 * Lambda base: a function of a fixed number of parameters, shown by its function type.
 */
public abstract class r_2<R> implements m_2<R>, Serializable {
    private final int arity;

    public r_2(int arity) {
        this.arity = arity;
    }

    @Override
    public int getArity() {
        return arity;
    }

    @Override
    public String toString() {
        return i0_2.i(this);
    }
}
