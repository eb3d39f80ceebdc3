/*
 * Shows snow or hail through a snow sheet created on first visibility. Weather and precipitation
 * deltas rerun updateFromPrecipitation, which sets visibility, density, type, wind speed and
 * colour, and colour-only deltas redo just the tint. Visibility toggles the sheet's enabled flag,
 * play state its playing flag, and layout sizes and centres it.
 */
package app.precip

import app.core2.CrashReporter
import app.core2.logError
import kc.SheetFactory
import app.texture.AssetHub
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.event.DeltaEvent
import yo.lib.mp.gl.landscape.core.LandscapeContentPart
import yo.lib.mp.model.weather.PrecipitationStyles
import landscape.LandscapeContext
import landscape.LandscapeContextDelta
import rs.lib.mp.pixi.setVisible

class SnowBox(context: LandscapeContext) : LandscapeContentPart(context) {

    private lateinit var sheet: SnowSheet

    private val tint = ColorMatrixUtil.createMatrix()
    private fun updateFromPrecipitation() {
        val w = context.model.weather
        val precipitation = w.sky.precipitation
        val isSnow = precipitation.isSnow() || precipitation.isHail
        sheet.setVisible(isSnow)
        // When neither snow nor hail falls, the sheet is only hidden and keeps its other settings.
        if (!isSnow) return
        // Intensity falls back to regular when it is missing, unknown or absent from
        // SNOW_DENSITIES, and a NaN density to 0.5, so the sheet always gets a number.
        var intensity = precipitation.intensity
        if (intensity == null) {
            logError("Snow intensity is missing")
            intensity = "regular"
        }
        if (intensity == "unknown") {
            intensity = "regular"
        }
        var density = PrecipitationStyles.SNOW_DENSITIES[intensity]
        if (density == null) {
            CrashReporter.recordException(IllegalStateException("Unexpected intensity, intensity=$intensity"))
            intensity = "regular"
            density = checkNotNull(PrecipitationStyles.SNOW_DENSITIES[intensity])
        }
        if (density.isNaN()) {
            logError("SnowBox.update(), invalid intensity. intensity = \"$intensity\"")
            density = 0.5f
        }
        sheet.density = density
        sheet.type = precipitation.mode
        // Wind speed is the context's, or 5 when NaN.
        sheet.windSpeed = findWindSpeed()
        updateColor()
    }

    /**
     * The tint matrix is filled for air_snow and its first three entries become color2's RGB,
     * leaving alpha as it is.
     */
    private fun updateColor() {
        context.fillTint(tint, 0f, "air_snow")
        val color2 = sheet.color2
        val tint = tint
        color2[0] = tint[0]
        color2[1] = tint[1]
        color2[2] = tint[2]
    }

    private fun findWindSpeed(): Float {
        var windSpeed = context.windSpeed
        if (windSpeed.isNaN()) {
            logError("SnowView.findSnowWindSpeed(), wind speed is unknown.")
            windSpeed = 5f
        }
        return windSpeed
    }

    override fun onDelta(event: DeltaEvent) {
        val delta = event.data as LandscapeContextDelta
        // The sheet is created only on first visibility, which reads the weather then.
        if (!this::sheet.isInitialized) return
        // updateFromPrecipitation already redoes the colour, so a colour change alone is handled
        // only when the weather did not change.
        if (delta.weatherChanged || delta.precipitationChanged) {
            updateFromPrecipitation()
        } else {
            if (delta.colorChanged) updateColor()
        }
    }

    override fun doContentVisible(visible: Boolean) {
        if (!visible) {
            sheet.enabled = false
            return
        }
        // The sheet starts hidden, and updateFromPrecipitation shows it when snow or hail falls.
        if (!this::sheet.isInitialized) {
            sheet = SheetFactory.createSnowSheet(AssetHub.instance().atlases().snow().texture())
            sheet.setVisible(false)
            sheet.enabled = isContentVisible()
            sheet.playing = isContentPlay()
            addChild(sheet)
        }
        updateFromPrecipitation()
        sheet.enabled = true
    }

    override fun doDispose() {
        if (this::sheet.isInitialized && !sheet.isDisposed) {
            sheet.dispose()
        }
        super.doDispose()
    }

    override fun doLayout() {
        sheet.setSize(width.toInt(), height.toInt())
        sheet.x = width / 2f
        sheet.y = height / 2f
    }

    override fun doContentPlay(play: Boolean) {
        sheet.playing = play
    }
}
