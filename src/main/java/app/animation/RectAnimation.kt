/*
 * Animates position and size together through four FloatAnimations, one per wrapped property. Each
 * call goes to all four with matching arguments, so they move in step.
 */
package app.animation

import app.core2.PropertyWrapper

class RectAnimation(
    xw: PropertyWrapper<Float>,
    yw: PropertyWrapper<Float>,
    widthWrapper: PropertyWrapper<Float>,
    heightWrapper: PropertyWrapper<Float>,
) : Material() {
    /**
     * Each child reads its start from its wrapper when built, so the starts match the properties
     * until setCurrent is called.
     */
    private var xAnimation = FloatAnimation(xw)
    private var yAnimation = FloatAnimation(yw)
    private var widthAnimation = FloatAnimation(widthWrapper)
    private var heightAnimation = FloatAnimation(heightWrapper)

    override fun update(progress: Float) {
        xAnimation.animate(progress)
        yAnimation.animate(progress)
        widthAnimation.animate(progress)
        heightAnimation.animate(progress)
    }

    fun setTarget(
        x: Float,
        y: Float,
        width: Float,
        height: Float,
    ) {
        xAnimation.setTarget(x)
        yAnimation.setTarget(y)
        widthAnimation.setTarget(width)
        heightAnimation.setTarget(height)
    }

    fun setCurrent(
        x: Float,
        y: Float,
        width: Float,
        height: Float,
    ) {
        // Resets every start value, so later updates interpolate from these rather than from the
        // values read at construction.
        xAnimation.setCurrent(x)
        yAnimation.setCurrent(y)
        widthAnimation.setCurrent(width)
        heightAnimation.setCurrent(height)
    }
}
