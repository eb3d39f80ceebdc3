/*
 * Animates the sea surface and its ambient sound. doInitWater sizes the water to waterBounds
 * scaled by vectorScale and sets up a wave sheet plus an optional Moon sheet, and the per-update
 * hooks set their amplitude from wind speed. A looping wave clip created in doInit plays only
 * while the part is playing and the temperature is unknown or above -2. That condition is
 * rechecked on attach, on play changes and on every wave sheet update.
 */
package app.seaside

import app.util2.AngleUtils.interpolate
import app.sound.PlayableClip
import app.sound.SoundHandle
import app.texture.AssetHub
import rs.lib.mp.pixi.Rectangle
import yo.lib.gl.effects.water.animated.WaveSheet
import yo.lib.gl.stage.landscape.parts.AnimatedWaterPart
import kotlin.math.pow
import rs.lib.mp.pixi.setX

class WavesPart() : AnimatedWaterPart("waterPart_mc", "beacon_mc") {
    private lateinit var soundLoop: PlayableClip

    private fun updateLoop() {
        val airTemperature = context.weather.temperature.value
        // An unknown (NaN) temperature counts as warm enough, while anything at or below -2 pauses
        // the loop.
        val on = isPlay && (airTemperature.isNaN() || airTemperature > -2)
        soundLoop.setPaused(!on)
    }

    override fun doAttach() {
        super.doAttach()
        soundLoop.start()
        soundLoop.setPaused(!isPlay)
        updateLoop()
    }

    override fun doDetach() {
        soundLoop.stop()
        super.doDetach()
    }

    override fun doInit() {
        super.doInit()

        val fs = getSoundManager()
        val soundLoop = SoundHandle.createClip(fs, "yolib/waves_loop_1.ogg")
        this.soundLoop = soundLoop
        soundLoop.setVolume(.1f)
    }

    override fun doInitWater() {
        val scale = vectorScale
        // Example: with vectorScale 2 the bounds become x 144, y 20, width 1780, height 158.
        val bounds = Rectangle(waterBounds.x * scale, waterBounds.y * scale, waterBounds.width * scale, waterBounds.height * scale)
        water.setBounds2(bounds)
        setDistanceRange(400f, 1500f)

        val texture = AssetHub.instance().resources().waveTextureTask.requireTexture()
        val waveSheet = WaveSheet(texture)
        waveSheet.name = "sea wave sheet"
        water.waveSheet = waveSheet
        waveSheet.waveIdentityScale = 6 * scale
        waveSheet.periodMs = 2000
        waveSheet.waveShiftXDiameter = 20f
        waveSheet.focalLength = 200f
        waveSheet.eyeY = 300 * scale
        waveSheet.setX(500 * scale)
        waveSheet.setFrontScreenWidth(400 * scale)
        waveSheet.frontZ = 400f
        waveSheet.backZ = 1700f
        if (toShowMoonWaves) {
            val moonWaveSheet = createMoonWaveSheetFromSource(waveSheet)
            moonWaveSheet.name = "sea Moon wave sheet"
            moonWaveSheet.setFrontScreenWidth(20 * scale)
            moonWaveSheet.backZ = 1700f
            water.moonWaveSheet = moonWaveSheet
        }
    }

    override fun doPlay(play: Boolean) {
        super.doPlay(play)
        updateLoop()
    }

    override fun doUpdateMoonWaveSheet(msheet: WaveSheet) {
        val value = context.windSpeed
        val d = value * value
        // Wind speed is squared, and the result is mapped from 0..400 onto 0.4 to 0.7. A wind of
        // 10 gives d = 100, a quarter of that input range.
        val amplitude = interpolate(d, 0f, 20f.pow(2f), .4f, .7f)
        msheet.density = .0005f
        msheet.amplitude = amplitude
    }

    override fun doUpdateWaveSheet() {
        val waveSheet = water.waveSheet ?: return
        val value = context.windSpeed
        val d = value * value
        // This uses the same squared wind input as the Moon sheet, mapped onto 0.5 to 1 instead.
        // The loop check follows so that a weather change can pause or resume the sound.
        val amplitude = interpolate(d, 0f, 20f.pow(2f), .5f, 1f)
        waveSheet.density = .00004f
        waveSheet.amplitude = amplitude
        updateLoop()
    }

    override fun doDispose() {
        soundLoop.dispose()
    }

    companion object {
        private val waterBounds = Rectangle(72f, 10f, 890f, 79f)
    }
}
