package animation;

/**
 * Base class for interpolators.
 */
public abstract class BaseInterpolator implements Interpolator2 {

}
