/*
 * Eases progress along half a cosine wave: 0 maps to 0, 0.5 to 0.5, 1 to 1.
 */
package animation;

public final class CosineInterpolator extends BaseInterpolator {

    @Override
    public float getInterpolation(float input) {
        return (float)(Math.cos((input + 1) * Math.PI) / 2.0f) + 0.5f;
    }

}
