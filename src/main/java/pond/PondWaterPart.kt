/*
 * Configures the pond's animated water surface on top of AnimatedWaterPart. On attach, a sibling
 * reflection_mc clip is added to the water's reflection if present. doInitWater scales the fixed
 * water bounds and wave settings by vectorScale and may build a moon wave sheet from the main one.
 * The update hooks reset density and amplitude each call: waves flatten at no-wave temperatures
 * and moon waves grow with wind.
 */
package pond

import app.texture.AssetHub
import kotlin.math.pow
import rs.lib.mp.pixi.Rectangle
import app.texture2.BitmapTexture
import app.util2.AngleUtils
import yo.lib.gl.effects.water.animated.WaveSheet
import yo.lib.gl.effects.water.animated.WindToWaterColorInterpolatorForPond
import yo.lib.gl.stage.landscape.parts.AnimatedWaterPart

class PondWaterPart() : AnimatedWaterPart("water_mc/waterPart_mc", null) {
	init {
		setWindToWaterColorInterpolator(WindToWaterColorInterpolatorForPond)
	}

	override fun doAttach() {
		super.doAttach()
		// The display object must exist after super.doAttach; checkNotNull throws
		// IllegalStateException if it is null.
		val dob = checkNotNull(this.dob)
		val reflection = dob.requireParent().getChildByNameOrNull("reflection_mc")
		if (reflection != null) {
			water.addClipToReflection(reflection)
			setReflectionDistance(400f)
		}
	}

	override fun doInitWater() {
		val scale = vectorScale
		// For example, vectorScale 2 turns waterBounds (330, 0, 690, 75) into (660, 0, 1380, 150).
		val bounds = Rectangle(
			waterBounds.x * scale,
			waterBounds.y * scale,
			waterBounds.width * scale,
			waterBounds.height * scale,
		)
		water.setBounds2(bounds)

		setDistanceRange(400f, 1500f)

		val texture = AssetHub.getInstance().resources.waveTextureTask.requireTexture()

		val waveSheet = WaveSheet(texture)
		water.waveSheet = waveSheet
		// Only identity scale, eyeY, x and front screen width are multiplied by scale; period,
		// shift diameter, focal length and the z depths stay fixed.
		waveSheet.waveIdentityScale = 5f * scale
		waveSheet.periodMs = 1800L
		waveSheet.waveShiftXDiameter = 120f
		waveSheet.focalLength = 120f
		waveSheet.eyeY = 210f * scale
		waveSheet.x = 500f * scale
		waveSheet.setFrontScreenWidth(700f * scale)
		waveSheet.frontZ = 100f
		waveSheet.backZ = 420f

		if (toShowMoonWaves) {
			// The moon sheet is built from waveSheet after that sheet is configured, then given a
			// much narrower front width of 40 and a shift diameter of 20.
			val moonWaveSheet = createMoonWaveSheetFromSource(waveSheet)
			moonWaveSheet.setFrontScreenWidth(40f * scale)
			moonWaveSheet.backZ = 420f
			moonWaveSheet.waveShiftXDiameter = 20f
			water.moonWaveSheet = moonWaveSheet
		}
	}

	override fun doUpdateMoonWaveSheet(msheet: WaveSheet) {
		// The wind speed is squared, and the map call is given input range 0..400 (20 squared) and
		// output range 0.4..0.7 for the amplitude.
		var v = context.getWindSpeed()
		v *= v
		var amplitude = AngleUtils.map(v, 0f, 20f.pow(2), 0.4f, 0.7f)
		msheet.density = 0.003f
		msheet.amplitude = amplitude
	}

	override fun doUpdateWaveSheet() {
		// This requires doInitWater to have set water.waveSheet, or checkNotNull throws. Density
		// drops to 0 at no-wave temperatures, and the amplitude stays 0.5.
		val density = if (isNoWaveTemperature()) 0f else 0.0005f
		val waveSheet = checkNotNull(water.waveSheet)
		waveSheet.density = density
		waveSheet.amplitude = 0.5f
	}

	companion object {
		private val waterBounds = Rectangle(330f, 0f, 690f, 75f)
	}
}
