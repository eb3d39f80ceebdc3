/*
 * Hands out interpolators; each cosineInterpolator call builds a new CosineInterpolator, and the
 * private constructor leaves INSTANCE as the only instance.
 */
package animation;

/**
 * Factory for interpolators.
 */
public final class Interpolators {
    public static final Interpolators INSTANCE = new Interpolators();

    private Interpolators() {

    }

    public static final Interpolator2 cosineInterpolator() {
        return new CosineInterpolator();
    }
}
