package animation;

/**
 * This evaluator can be used to perform type interpolation between integer values.
 */
public final class IntEvaluator implements TypeEvaluator {

    /**
     * This function returns the result of linearly interpolating the start and end values, with
     * <code>fraction</code> representing the proportion between the start and end values. The
     * calculation is a simple parametric calculation: <code>result = x0 + t * (x1 - x0)</code>,
     * where <code>x0</code> is <code>startValue</code>, <code>x1</code> is <code>endValue</code>,
     * and <code>t</code> is <code>fraction</code>.
     *
     * @param fraction   The fraction from the starting to the ending values
     * @param startValue The start value.
     * @param endValue   The end value.
     * @return A linear interpolation between the start and end values, given the
     *         <code>fraction</code> parameter.
     */
    public Integer interpolate(float fraction, int startValue, int endValue) {
        // The product is computed in float and then truncated toward zero, not rounded. For
        // example, fraction 0.5, start 0 and end 3 give 1.5, which becomes 1. A fraction outside 0
        // to 1 extrapolates beyond the end values.
        int startInt = startValue;
        return (int)(startInt + fraction * (endValue - startInt));
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        // Any Number is accepted and narrowed to int, so fractional and long inputs lose
        // precision.
        return interpolate(fraction, ((Number) startValue).intValue(), ((Number) endValue).intValue());
    }
}
