/*
 * Adds no methods; interpolators get getInterpolation from TimeInterpolator.
 */
package animation;

public interface Interpolator2 extends TimeInterpolator {

}
