package functions;

/**
 * Function of one argument.
 */
public interface UnaryFunction<P, R> {
    R invoke(P value);
}
