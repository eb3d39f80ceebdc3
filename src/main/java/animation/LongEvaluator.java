package animation;

/**
 * This evaluator can be used to perform type interpolation between long values.
 */
public final class LongEvaluator implements TypeEvaluator {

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
    public Long interpolate(float fraction, long startValue, long endValue) {
        long startLong = startValue;
        // The arithmetic runs in float, which has a 24-bit mantissa. Large longs therefore lose
        // low-order bits before the final truncation toward zero.
        return (long)(startLong + fraction * (endValue - startLong));
    }

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        // The boxed values must be Numbers; anything else throws ClassCastException.
        return interpolate(fraction, ((Number) startValue).longValue(), ((Number) endValue).longValue());
    }

}
