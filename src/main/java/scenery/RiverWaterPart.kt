/*
 * Configures an animated river surface. It sizes the water bounds and a wave sheet to the vector
 * scale, and it can add a moon-reflection wave sheet built from that sheet. It then sets wave
 * density and amplitude from the weather. doInitWater sets up the sheets once; the two update
 * hooks then adjust density and amplitude, and the main sheet gets zero density when the
 * temperature counts as no-wave.
 */
package scenery

import app.texture.AssetHub
import kotlin.math.pow
import app.util2.AngleUtils
import rs.lib.mp.interpolator.Interpolator
import rs.lib.mp.interpolator.InterpolatorPoint
import rs.lib.mp.pixi.Rectangle
import app.texture2.BitmapTexture
import yo.lib.gl.effects.water.animated.WaveSheet
import yo.lib.gl.effects.water.animated.WindToWaterColorInterpolatorForRiver
import yo.lib.gl.stage.landscape.parts.AnimatedWaterPart
import rs.lib.mp.pixi.setX

class RiverWaterPart : AnimatedWaterPart("river/waterPart_mc",
    null
) {
    private val windScaleInterpolator = Interpolator(arrayOf(InterpolatorPoint(0.0f, 0.002f), InterpolatorPoint(8.0f, 0.008f), InterpolatorPoint(15.0f, 0.001f)))

    init {
        setWindToWaterColorInterpolator(WindToWaterColorInterpolatorForRiver())
    }

    override fun doInitWater() {
        val vectorScale = this.vectorScale
        val b = WAVE_BOUNDS
        // Scales every field of the fixed bounds by vectorScale; with scale 2 the rectangle
        // becomes (0, -4, 830, 130).
        val bounds = Rectangle(b.x * vectorScale, b.y * vectorScale, b.width * vectorScale, b.height * vectorScale)
        this.water.setBounds2(bounds)

        this.setDistanceRange(1000f, 2000f)
        val texture = AssetHub.instance().resources().waveTextureTask.requireTexture()

        val sheet = WaveSheet(texture)
        this.water.waveSheet = sheet
        sheet.waveIdentityScale = 1.5f * vectorScale
        sheet.periodMs = 800
        sheet.waveShiftXDiameter = 120f
        sheet.focalLength = 120f
        sheet.eyeY = 140f * vectorScale
        sheet.setX(230f * vectorScale)
        sheet.setFrontScreenWidth(150f * vectorScale)
        sheet.frontZ = 100f
        sheet.backZ = 420f
        if (toShowMoonWaves) {
            val msheet = createMoonWaveSheetFromSource(sheet)
            msheet.setFrontScreenWidth(20f * vectorScale)
            msheet.backZ = 420f
            msheet.waveShiftXDiameter = 20f
            this.water.moonWaveSheet = msheet
        }
    }

    override fun doUpdateMoonWaveSheet(msheet: WaveSheet) {
        val t = this.context.weather.temperature.value
        // Squaring the temperature makes -10 and 10 give the same amplitude; the input range
        // 0..400 covers temperatures up to 20 of either sign and maps into 0.4..0.7.
        val fadeAlpha = AngleUtils.interpolate(t * t, 0f, (20.0.pow(2.0)).toFloat(), 0.4f, 0.7f)
        msheet.density = 0.003f
        msheet.amplitude = fadeAlpha
    }

    override fun doUpdateWaveSheet() {
        val r = (if (this.isNoWaveTemperature()) 0f else 0.0025000002f)
        // checkNotNull throws if this runs before doInitWater has assigned the sheet.
        val sheet = checkNotNull(this.water.waveSheet)
        sheet.density = r
        sheet.amplitude = 0.5f
    }

    override fun doAttach() {
        super.doAttach()
    }

    override fun doDetach() {
        super.doDetach()
    }

    companion object {
        private val WAVE_BOUNDS = Rectangle(0f, -2f, 415f, 65f)
    }
}
