/*
 * Drives a wind sock movie clip from a wind speed. A WindGenerator turns the speed into a varying
 * wind value, and each change of that value rotates the clip and sets the frame rate of the
 * MovieClipPlayer that loops it. Setting windSpeed reconfigures the generator and redraws at once,
 * and setPlay switches the generator and the player's pause state together.
 */
package yo.lib.gl.effects.windSock

import app.core2.Config
import app.core2.logError
import app.util2.AngleUtils
import wind.WindGenerator
import kotlin.math.min
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.MovieClipPlayer

class WindSock(container: DisplayObjectContainer, sockMc: MovieClip) {
    private val sockMc: MovieClip
    private val windGenerator = WindGenerator()
    private val player: MovieClipPlayer

    /**
     * Equal values and NaN are ignored, so the generator is reconfigured only when the speed
     * really changes.
     */
    var windSpeed = 0f
        set(value) {
            if (field == value) return
            if (value.isNaN()) {
                logError("Smoke.setWindSpeed(), windSpeed is Float.NaN")
                return
            }
            field = value

            updateWindGenerator()
            reflectWind()
        }

    private val onWindGeneratorChange = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            reflectWind()
        }
    }

    init {
        windGenerator.setSpread(25f)
        windGenerator.changed.addListener(onWindGeneratorChange)

        this.sockMc = sockMc
        // Replace the placeholder sock in the container with the given movie clip
        val child = container.getChildByNameOrNull("sock_mc")
        // Without a child named sock_mc, the given clip is not added to the container at all.
        if (child != null) {
            val ordinalIndex = container.children.indexOf(child)
            container.removeChild(child)
            container.addChildAt(sockMc, ordinalIndex)
            sockMc.name = "sock_mc"
        }
        this.sockMc.stop()

        player = MovieClipPlayer(sockMc)
        player.wrap = true
        // For example, a scaleFactor of 2 gives 10 fps. reflectWind may overwrite this right
        // after.
        val fps: Float = 20f / Config.scaleFactor
        player.setFps(fps.toInt())

        updateWindGenerator()
        reflectWind()

        validateSockPlay()
    }

    private fun reflectWind() {
        var wind = windGenerator.wind
        val g2 = 1.7f
        val maxAngle = 90f
        // The tilt grows with the square of the wind and stops at 90 degrees. Wind 5 gives 42.5.
        // Wind -8 gives 108.8, which is capped to 90 and then negated to -90.
        val a = min(maxAngle, wind * wind * g2)
        if (wind < 0) wind = -a else wind = a
        // The angle is measured from upright. A tilt of 42.5 gives 47.5 degrees, about 0.83
        // radians, and a tilt of -90 gives 180 degrees, which is π.
        val angle = (90f - wind) * kotlin.math.PI / 180f
        sockMc.rotation = angle.toFloat()

        val speed = kotlin.math.abs(windSpeed)
        val speedInFps = AngleUtils.mapRange(
            speed, 2f, 12f, 0f, 100f
        ).toInt()
        // A mapped value of 0 leaves the previous fps in place.
        if (speedInFps != 0) {
            player.setFps((speedInFps / Config.scaleFactor).toInt())
        }

        validateSockPlay()
    }

    private fun updateWindGenerator() {
        val wg = windGenerator
        val absWindSpeed = kotlin.math.abs(windSpeed)
        wg.setWind(windSpeed)
        wg.setGustSpeed(absWindSpeed / 5f)
        // For windSpeed 15, this gives a gust speed of 3 and a gust range of 0.5 to 2.
        val ws = (absWindSpeed + 5) / 10
        val rangeMax = kotlin.math.abs(ws)
        val rangeMin = rangeMax / 4
        wg.setGustRange(WindGenerator.Range(rangeMin, rangeMax))
    }

    private fun validateSockPlay() {
        val linePlay = windGenerator.isActive
        // The player's paused flag is taken directly from the generator's isActive flag.
        player.setPaused(linePlay)
    }

    fun dispose() {
        windGenerator.changed.removeListener(onWindGeneratorChange)
        windGenerator.dispose()
        player.dispose()
    }

    fun setPlay(play: Boolean) {
        windGenerator.setActive(play)
        validateSockPlay()
    }
}
