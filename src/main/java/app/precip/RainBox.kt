/*
 * Shows rain over the landscape through a rain sheet created on first visibility and a looping
 * rain sound, both driven by the weather model. Weather and precipitation deltas rerun
 * updateFromWeather, which sets visibility, speed, density, sound and alpha, and colour deltas
 * redo only the alpha. Visibility toggles the sheet's enabled flag, and play state pauses both the
 * sheet and the sound.
 */
package app.precip

import app.sound.PlayableClip
import app.sound.SoundHandle
import app.core2.CrashReporter
import app.core2.logError
import kc.SheetFactory
import app.texture.AssetHub
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.event.DeltaEvent
import yo.lib.mp.gl.landscape.core.LandscapeContentPart
import yo.lib.mp.model.weather.PrecipitationStyles
import landscape.LandscapeContext
import landscape.LandscapeContextDelta
import rs.lib.mp.pixi.setVisible
import rs.lib.mp.pixi.isVisible

class RainBox(context: LandscapeContext) : LandscapeContentPart(context) {

    lateinit var sheet: RainSheet

    private var sound: PlayableClip? = null
    private var intensity: String? = null

    private val alphaMap = AlphaMap()

    init {
        name = "rainBox"
    }

    /**
     * Alpha is the intensity style's alpha times the alphaMap value for the sky colour's
     * luminance, so the sky's brightness scales it.
     */
    private fun updateAlpha() {
        val sky = context.skyColor
        val w = context.model.weather
        val luminance = ColorUtil.luminance(sky.value())
        val width = alphaMap[luminance.toFloat()]!!
        val str = w.sky.precipitation.intensity
        if (str == null) {
            logError("RainBox, intensity = null, skipped")
            return
        }
        // An intensity missing from RAIN is reported to the crash reporter and treated as regular.
        val intensity = PrecipitationStyles.RAIN[str] ?: run {
            CrashReporter.setString("intensity", str)
            CrashReporter.recordException(IllegalStateException("Unexpected rain intensity"))
            checkNotNull(PrecipitationStyles.RAIN["regular"])
        }
        sheet.alpha = intensity.alpha * width
    }

    /**
     * Returns the context wind speed, or 5 when it is NaN; updateFromWeather uses it as the sheet
     * speed.
     */
    private fun findRainAngle(): Float {
        var windSpeed = context.windSpeed
        if (windSpeed.isNaN()) {
            logError("RainBox.findRainAngle(), wind speed is unknown.")
            windSpeed = 5f
        }
        return windSpeed
    }

    private fun updateFromWeather() {
        val w = context.model.weather
        val precipitation = w.sky.precipitation
        val isRain = precipitation.isRain()
        sheet.setVisible(isRain)
        // Passing null when rain stops pauses the sound.
        if (!isRain) {
            applyIntensity(null)
            return
        }
        val intensity = precipitation.intensity
        val density = precipitation.resolveDensity()
        val windSpeed = findRainAngle()
        sheet.speed = windSpeed
        sheet.density = density
        applyIntensity(intensity)
        updateAlpha()
    }

    /**
     * The same intensity twice does nothing, so the sound is not restarted on every weather
     * update.
     */
    private fun applyIntensity(newIntensity: String?) {
        if (intensity == newIntensity) return
        intensity = newIntensity
        if (newIntensity == null) {
            updateSoundLoop()
            return
        }
        // The sound is loaded on the first non-null intensity and kept for later ones.
        val sound = sound ?: run {
            SoundHandle.load(getSoundManager(), "yolib/rain_universal1.ogg").also {
                sound = it
            }
        }
        // Volume is 0.3 for light, 0.6 for regular and 1 for any other intensity; -1 is passed as
        // the loop count.
        var vol = 1f
        if ("light" == newIntensity) vol = 0.3f
        if ("regular" == newIntensity) vol = 0.6f
        sound.volume = vol.coerceIn(0f..1f)
        sound.pan = 0f
        sound.setLoopCount(-1)
        sound.paused = !isContentPlay()
        sound.play()
        updateSoundLoop()
    }

    private fun updateSoundLoop() {
        // Sound plays only while content plays and an intensity is set.
        val play = isContentPlay() && intensity != null
        sound?.paused = !play
    }

    override fun onDelta(event: DeltaEvent) {
        val delta = event.data as LandscapeContextDelta
        // The sheet is created only on first visibility, so changes before then are ignored;
        // doContentVisible reads the weather when it creates the sheet.
        if (!this::sheet.isInitialized) return
        if (delta.weatherChanged || delta.precipitationChanged) {
            updateFromWeather()
        }
        // A hidden sheet skips this, and gets its alpha from updateFromWeather when rain returns.
        if (delta.colorChanged) {
            if (sheet.isVisible()) updateAlpha()
        }
    }

    override fun doContentPlay(play: Boolean) {
        sheet.playing = play
        updateSoundLoop()
    }

    override fun doContentVisible(visible: Boolean) {
        if (!visible) {
            if (this::sheet.isInitialized) sheet.enabled = false
            return
        }
        // The sheet starts hidden; updateFromWeather then shows it only if rain is falling.
        if (!this::sheet.isInitialized) {
            sheet = SheetFactory.createRainSheet(AssetHub.instance().atlases().rain().texture())
            addChild(sheet)
            sheet.setVisible(false)
            sheet.enabled = isContentVisible()
            sheet.speed = 5f
            sheet.playing = isContentPlay()
        }
        updateFromWeather()
        sheet.enabled = true
    }

    override fun doDispose() {
        sound?.dispose()
        if (this::sheet.isInitialized && !sheet.isDisposed) sheet.dispose()
        super.doDispose()
    }

    /**
     * Half the box size puts the middle of the diagonal-sized sheet on the middle of the box.
     */
    override fun doLayout() {
        sheet.setSize(width.toInt(), height.toInt())
        sheet.x = width / 2f
        sheet.y = height / 2f
    }
}
