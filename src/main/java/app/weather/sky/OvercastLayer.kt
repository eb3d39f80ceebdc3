/*
 * Draws the overcast cloud layer and, below it, a flat sheet in the horizon color reaching down to
 * the shifted horizon. Events go through updateOvercast, which reads the overcast transition phase
 * into overcastPhase, shows or hides the layer and invalidates. doValidate then sizes the sheet,
 * scrolls the layer by cloud phase, tints it from the day and night colors under a clamped light
 * tint, and refreshes its gradient stops.
 */
package app.weather.sky

import app.core2.CrashReporter
import sky.SkyComponent
import app.sky.SkyModel
import overcast.OvercastFactory
import rs.lib.mp.color.ColorConverter
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.color.HslColor
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.ColorSheet
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Texture
import skystate.SkyDelta
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import rs.lib.mp.pixi.isVisible
import rs.lib.mp.pixi.setAlpha
import rs.lib.mp.pixi.setColor

class OvercastLayer(sky: SkyModel, overcastTexture: Texture) : SkyComponent(sky) {
    private val overcast: Layer
    private var topColor: Int = 0
    private var bottomColor: Int = 0
    private var overcastPhase: Float = 1f
    private val background: ColorSheet = ColorSheet()
    private val blendColor = HslColor()
    private var lastBrightness: Float = 0f
    
    private var lastColor: Int = 0

    init {
        overcast = OvercastFactory.create(overcastTexture)
        overcast.setTopColor(topColor)
        overcast.setBottomColor(bottomColor)
        overcast.setMode(overcast.getDefaultMode())
        // The layer starts hidden and paused; updateOvercast and doContentPlay switch it on.
        overcast.isVisible = false
        overcast.play = false
        addChild(overcast)
    }

    private fun updateOffsets(phase: Float, sunAzimuthPhase: Float) {
        val m = 1.5f
        val u1 = phase * m
        val v1 = sunAzimuthPhase * m
        overcast.setOffset(0, u1, v1)
        if (skyContext.momentModel.weather.sky.clouds.value == "mostlyCloudy") {
            // Layer 1 runs against layer 0 at a higher rate. With the half-rate vertical phase
            // doValidate passes, phase 0.4 gives layer 0 (0.6, 0.3) and, unless mostly cloudy,
            // layer 1 (-3.6, -0.6).
            overcast.setOffset(1, -u1 * 3, -v1 * 3.5f)
        } else {
            overcast.setOffset(1, -u1 * 6, -v1 * 2)
        }
    }

    private fun updateOvercast() {
        overcastPhase = skyContext.momentModel.weather.sky.getOvercastTransitionPhase()
        val active = overcastPhase != 0f
        overcast.isVisible = isVisible && active
        if (active) {
            invalidate()
        } else {
            // With no overcast, doValidate is not requested, so the sheet is removed here
            // directly.
            DisplayUtil.addOrRemoveChild(this, background, false)
        }
    }

    override fun onEvent(e: DeltaEvent) {
        // Events are ignored while hidden; doContentVisible catches up when the content is shown.
        if (!isContentVisible) return
        val ev = e.data as SkyDelta
        val delta = ev.weather
        if (ev.all || (delta != null && (delta.all || delta.sky || delta.time))) {
            updateOvercast()
        }
    }

    override fun doValidate() {
        val active = overcast.isVisible && !skyState.horizonShift.isNaN()
        DisplayUtil.addOrRemoveChild(this, background, active)
        if (active) {
            // The gap is truncated to whole units, e.g. horizonShift 600, height 500 and scale 1.5
            // give 150.
            val extraHeight = ((skyState.horizonShift - skyState.height) * skyState.scale).toInt().toFloat()
            if (extraHeight < 0) {
                // A negative gap is reported, and the sheet keeps its previous geometry.
                CrashReporter.reportException(IllegalStateException("extraHeight < 0"))
            } else {
                background.color = skyContext.skyGradient.horizonColor
                background.x = 0f
                background.y = height.roundToInt().toFloat()
                background.width = width
                background.height = extraHeight
            }
        }
        if (!overcast.isVisible) return

        val dcm = sky.state
        topColor = dcm.dayColor
        bottomColor = dcm.nightColor
        overcast.setSize((width + 1).toInt(), (height + 1).toInt())
        var phase = skyContext.getCloudPhase()
        if (phase.isNaN()) {
            phase = 0f
        }
        // The vertical offset follows the cloud phase at half rate, so layout is reproducible.
        updateOffsets(phase, 0.5f * phase)
        var color = skyContext.light.getTintColor()
        val maxBrightness = 0.8f + 0.2f * dcm.brightness
        val sunOffset = dcm.sunOffset
        // Clamps the tint's lightness into [sunOffset, maxBrightness]. maxBrightness runs from 0.8
        // at brightness 0 to 1 at brightness 1, so brightness 0.5 caps a lightness of 0.95 at 0.9.
        // The HSL round trip is skipped when neither bound applies.
        if (sunOffset != 0f || maxBrightness != 1f) {
            ColorConverter.rgbToHsl(color, blendColor)
            if (blendColor.lightness < sunOffset) {
                blendColor.lightness = sunOffset
            }
            if (blendColor.lightness > maxBrightness) {
                blendColor.lightness = maxBrightness
            }
            color = ColorConverter.hslToRgb(blendColor)
        }
        val topColor2 = ColorUtil.multiply(topColor, color)
        val bottomColor2 = ColorUtil.multiply(bottomColor, color)

        // Phase is clamped to 0..1; phase 0.5 gives a top alpha of 0.45 and a bottom alpha of 0.5.
        val alpha = min(1f, max(0f, overcastPhase))
        overcast.setTopTint(topColor2, 0.9f * alpha)
        overcast.setBottomTint(bottomColor2, 1f * alpha)
        val stops = overcast.getColorStops()
        val horizonColor = skyContext.skyGradient.horizonColor
        val brightness = skyContext.skyGradient.getBrightnessAt(500f)
        // Stops are rewritten and applied only when brightness moves by more than 0.01 or the
        // horizon color changes; otherwise the last applied stops stay.
        if (abs(lastBrightness - brightness) > 0.01f || lastColor != horizonColor) {
            lastBrightness = brightness
            lastColor = horizonColor
            val stop0 = stops[0]
            stop0.setColor(horizonColor)
            stop0.setAlpha(204f)  // opacity 0.8
            // The first stop sits at the sampled brightness, and the second sits at the end, fully
            // opaque.
            stop0.setPosition(brightness)
            val stop1 = stops[1]
            stop1.setColor(horizonColor)
            stop1.setAlpha(255f)
            stop1.setPosition(1f)

            overcast.applyColorStops()
        }

    }

    override fun doContentPlay(playing: Boolean) {
        overcast.play = playing
    }

    override fun doContentVisible(visible: Boolean) {
        if (!visible) return
        updateOvercast()
    }


}
