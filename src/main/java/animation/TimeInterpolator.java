package animation;

/**
 * A time interpolator defines the rate of change of an animation. This allows animations
 * to have non-linear motion, such as acceleration and deceleration.
 */
public interface TimeInterpolator {
    /**
     * Maps an elapsed fraction to a progress fraction.
     */
    float getInterpolation(float input);
}
