package sky

import app.sky.SkyModel
import gradient.ColorStop
import gradient.ColorStopUtil
import rs.lib.mp.color.ArgbColor
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.pixi.Point3
import yo.lib.mp.model.location.moment.MomentAstro
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The sky model as the sky layers read it: its state under property names (dayColor, brightness,
 * horizonShift, moonElevation ...) and its positions and colours. The layers reach it as their
 * model, their sky state and sky.state.
 */
open class BaseSky(val model: SkyModel) {
    val state: BaseSky
        get() = this

    val momentModel: MomentModel
        get() = model.momentModel

    val astro: MomentAstro
        @JvmName("astroValue") get() = model.momentModel.astro

    val dayColor: Int
        get() = model.getDayColor()

    val nightColor: Int
        get() = model.getNightColor()

    val brightness: Float
        @JvmName("brightnessValue") get() = model.getBrightness()

    val sunOffset: Float
        get() = model.getSunOffset()

    val horizonShift: Float
        get() = model.getHorizonShift()

    val width: Float
        get() = model.getWidth()

    val height: Float
        get() = model.getHeight()

    val scale: Float
        get() = model.getScale()

    val moonElevation: Float
        get() = model.getMoonElevation()

    val isOvercast: Boolean
        get() = model.isOvercast()

    val isCivilDaylight: Boolean
        get() = model.isCivilDaylight()

    fun getBrightness(): Float = model.getBrightness()

    fun getAmbientColor(): Int = model.getAmbientColor()

    fun getYForElevation(elevation: Float): Float = model.getYForElevation(elevation.toDouble())

    fun getSkyColorForHeight(h: Float): Int = model.getSkyColorForHeight(h)

    fun getMoonPosition(out: Point3): Point3 = model.getMoonPosition(out)

    fun getSunPosition(out: Point3): Point3 = model.getSunPosition(out)

    fun getMoonColor(): Int = model.getMoonColor()

    fun getLightLevel(): Float = model.getLightLevel()

    fun getCurrentHorizonOffset(): Float = model.getCurrentHorizonOffset()

    /** The sky gradient (the model's colour stops); stop 255 is the horizon. */
    val skyGradient = Gradient { model.getColorStops() }

    /** The veil of the atmosphere over the sky gradient: the overcast stops, clear when none. */
    fun getAtmosphereGradient(): Gradient = atmosphereGradient

    private val atmosphereGradient = Gradient { model.getClassicSkyPart().colorStops }

    /** A gradient over the sky's height: y runs from 0 at the top to the sky height at the horizon. */
    inner class Gradient(private val stops: () -> List<ColorStop>?) {
        val horizonColor: Int
            get() = model.getColorForRatio(255)

        fun getColorAt(y: Float): Int = model.getSkyColorForHeight(y)

        /** The luminance (0 to 1) of the gradient at y. */
        fun getBrightnessAt(y: Float): Float = ColorUtil.luminance(getColorAt(y))

        /** The colour and alpha at y; alpha 0 where the gradient has no stops. */
        fun getColor(y: Float, out: ArgbColor): ArgbColor {
            val list = stops()
            val height = model.getHeight()
            if (list.isNullOrEmpty() || height <= 0f) {
                out.color = 0
                out.alpha = 0f
                return out
            }
            val ratio = 255f * (y / height).coerceIn(0f, 1f)
            if (ColorStopUtil.findColor(list, ratio, out) == null) {
                out.color = 0
                out.alpha = 0f
            }
            return out
        }
    }
}
