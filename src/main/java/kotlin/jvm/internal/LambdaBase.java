package kotlin.jvm.internal;

import java.io.Serializable;

/**
 * Lambda base: a function of a fixed number of parameters, shown by its function type.
 */
public abstract class LambdaBase<R> implements FunctionWithArity<R>, Serializable {
    private final int arity;

    public LambdaBase(int arity) {
        this.arity = arity;
    }

    @Override
    public int getArity() {
        return arity;
    }

    @Override
    public String toString() {
        return Reflections.renderLambdaToString(this);
    }
}
