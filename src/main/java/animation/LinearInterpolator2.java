package animation;

/**
 * An interpolator where the rate of change is constant
 */
public final class LinearInterpolator2 extends BaseInterpolator {

    public LinearInterpolator2() {
    }

    @Override
    public float getInterpolation(float input) {
        // The input is returned unchanged, so animation progress equals elapsed time.
        return input;
    }

}
