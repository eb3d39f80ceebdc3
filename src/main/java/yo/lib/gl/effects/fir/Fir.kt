/*
 * Drives the swaying and lighting of a fir built from a display container. The constructor sorts
 * the container's children into one garland, snow layers and sprays, and skips the trunk. Each
 * spray becomes a FirSpray with a random speed. setWindSpeedMs turns wind into sway factors and a
 * signed force on a Stick, while isPlay attaches the per-frame tick and switches the garland,
 * sprays and stick on or off.
 */
package yo.lib.gl.effects.fir

import random.RandomUtils
import app.core2.Config
import app.season.decor.SeasonDecorController
import garland.Garland
import app.util2.AngleUtils
import physics.Stick
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import app.time.FrameTicker
import app.util3.Utils
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin
import rs.lib.mp.pixi.setVisible

class Fir(
    private val container: DisplayObjectContainer,
    val ticker: FrameTicker,
    isShaderEnabled: Boolean,
    val newYearMonitor: SeasonDecorController,
) {
    private val stick = Stick(container)
    private val sprays = ArrayList<FirSpray>()
    private val snows = ArrayList<DisplayObject>()
    private var garland: Garland? = null
    private var windSpeedMs = 0f
    private var speedFactor = 0f
    private var amplitudeFactor = 0f
    /**
     * Each frame advances the phase by speed * speedFactor * dt * 0.2 degrees, converted to
     * radians and divided by the scale factor. Rotation is then sin(phase) * amplitude *
     * amplitudeFactor. Both factors start at 0, so sprays stay still until a non-zero wind is set.
     */
    private val tick = EventListener<Event> {
        val dt = ticker.deltaTime
        val yoScale = Config.scaleFactor
        for (spray in sprays) {
            val offset = spray.speed * speedFactor * dt * 0.2 * PI / 180 / yoScale
            spray.phase += offset.toFloat()
            spray.setRotation((sin(spray.phase.toDouble()) * spray.amplitude * amplitudeFactor).toFloat())
        }
    }

    var isPlay = false
        set(value) {
            // The early return keeps the tick listener from being added twice.
            if (field == value) return
            field = value
            garland?.setPlay(value)
            for (spray in sprays) {
                spray.setPlay(value)
            }
            if (value) {
                ticker.tickEvent.addListener(tick)
            } else {
                ticker.tickEvent.removeListener(tick)
            }
            validateTimer()
        }

    init {
        stick.setName(container.name)
        stick.setLength(20f)
        stick.setDamping(0.9f)
        stick.maxForce = 10f
        val allSprays = ArrayList<DisplayObject>()
        for (i in 0 until container.children.size) {
            val child = container.getChildAt(i)
            val name = child.name
            if (name == "garland") {
                // Only the first child named garland is wrapped; any later one becomes neither a
                // spray nor snow.
                if (garland == null) {
                    garland = Garland(child as rs.lib.mp.pixi.DisplayObjectContainer, ticker)
                    garland!!.setMonitor(newYearMonitor)
                    garland!!.setPlay(isPlay)
                }
            } else if (!Utils.equalsNullSafe(name, "trunk")) {
                // An unnamed child becomes a spray.
                val nameNonNull = name ?: ""
                if (nameNonNull.startsWith("snow")) {
                    // Snow layers are shown and relit only when the shader is enabled.
                    child.setVisible(isShaderEnabled)
                    if (isShaderEnabled) {
                        snows.add(child)
                    }
                } else {
                    allSprays.add(child)
                }
            }
        }
        for (spray in allSprays) {
            val firSpray = FirSpray(this, spray, isShaderEnabled)
            firSpray.speed = RandomUtils.nextFloat(0.5f, 1f)
            firSpray.amplitude = 2f
            sprays.add(firSpray)
        }
    }

    private fun updateStickForce() {
        // Force grows as wind to the power 1.5 and keeps the wind's sign: 4 m/s gives 1.2 * 8 =
        // 9.6, and -4 m/s gives -9.6.
        val v = abs(windSpeedMs).toDouble().pow(1.5)
        var force = (1.2f * v).toFloat()
        if (windSpeedMs < 0) {
            force = -force
        }
        stick.applyForce(force)
    }

    private fun validateTimer() {
        // The stick runs only while playing in non-zero wind.
        stick.setActive(isPlay && windSpeedMs != 0f)
    }

    fun dispose() {
        stick.dispose()
        ticker.tickEvent.removeListener(tick)
        garland?.dispose()
        garland = null
        for (spray in sprays) {
            spray.dispose()
        }
    }

    fun setWindSpeedMs(value: Float) {
        if (windSpeedMs == value) return
        windSpeedMs = value
        val absWind = abs(value)
        // The factors use the wind's magnitude; its sign affects only the stick force.
        speedFactor = AngleUtils.map(absWind, 2.0f, 10.0f, 0.1f, 1.0f)
        amplitudeFactor = AngleUtils.map(absWind, 2.0f, 10.0f, 0.2f, 1.0f)
        validateTimer()
        updateStickForce()
    }

    fun updateLight(
        value: FloatArray,
        fogValue: FloatArray,
        airValue: FloatArray,
        alpha: Boolean,
    ) {
        // The trunk takes the main transform, snow takes the fog transform, and the garland takes
        // only the air transform.
        DisplayUtil.setColorTransformRecursive(container.getChildByNameOrNull("trunk"), value)
        for (snow in snows) {
            DisplayUtil.setColorTransformRecursive(snow, fogValue)
        }
        for (spray in sprays) {
            spray.updateLight(value, fogValue, airValue, alpha)
        }
        garland?.updateLight(airValue, alpha)
    }
}
