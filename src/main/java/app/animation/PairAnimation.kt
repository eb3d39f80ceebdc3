/*
 * Animates an x/y pair through one FloatAnimation per axis, forwarding the same progress and
 * endpoints to both.
 */
package app.animation

import app.core2.PropertyWrapper

class PairAnimation(
    xw: PropertyWrapper<Float>,
    yw: PropertyWrapper<Float>,
) : Material() {
    private var xAnimation = FloatAnimation(xw)
    private var yAnimation = FloatAnimation(yw)

    override fun update(progress: Float) {
        // Both axes get the same progress, so they stay in step.
        xAnimation.animate(progress)
        yAnimation.animate(progress)
    }

    fun setTarget(
        x: Float,
        y: Float,
    ) {
        xAnimation.setTarget(x)
        yAnimation.setTarget(y)
    }

    fun setCurrent(
        x: Float,
        y: Float,
    ) {
        xAnimation.setCurrent(x)
        yAnimation.setCurrent(y)
    }
}
