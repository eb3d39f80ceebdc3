/*
 * Shows a chimney smoke sprite for a house and switches it on and off by local time of day.
 * doStart builds a LocalTimeMonitor from three on/off windows and creates the sprite. doAttach
 * then adds the sprite and listens to the monitor. Monitor changes, play changes and weather
 * updates all lead to validateLife, which starts or stops the sprite. Weather changes feed
 * temperature, wind and light colour into the sprite, while light-only changes just recolour it.
 */
package yo.lib.gl.stage.landscape.parts

import app.core2.Config
import landscape.LandscapeContext
import landscape.LandscapeContextDelta
import random.RandomUtils
import rs.lib.mp.event.EventListener
import smoke.SmokeSprite
import app.texture.AssetHub
import app.time.LocalTimeEvent
import app.time.LocalTimeMonitor
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import rs.lib.mp.pixi.setX
import rs.lib.mp.pixi.setY

class HouseSmokePart @JvmOverloads constructor(
    distance: Float,
    name: String = "smoke"
) : LandscapePart(name) {
    /**
     * Unscaled position from setLocation; it is multiplied by vectorScale whenever it is written
     * to the sprite.
     */
    private var x = 0f
    private var y = 0f
    /**
     * On/off schedule, either supplied through setEvents before start or randomised in doStart.
     */
    private lateinit var events: List<LocalTimeEvent>
    private lateinit var fireMonitor: LocalTimeMonitor
    lateinit var smoke: SmokeSprite
    private val onFireChange = object : EventListener<LocalTimeEvent> {
        override fun onEvent(e: LocalTimeEvent) {
            validateLife()
        }
    }

    companion object {
        var DEBUG = false
        private const val DEFAULT_TEMPERATURE = 10f

        @JvmStatic
        fun add(parent: LandscapePart, x: Float, y: Float, distance: Float) {
            // In simplified landscape mode no smoke part is created at all.
            if (Landscape.isSimplified()) {
                return
            }
            val part = HouseSmokePart(distance)
            part.setLocation(x, y)
            parent.add(part)
        }
    }

    init {
        this.distance = distance
    }

    /**
     * Smoke is on while the part is playing and the monitor reports "on"; otherwise the DEBUG flag
     * or Config.trackingEnabled alone decide, so either one keeps the smoke going whatever the
     * time.
     */
    private fun checkLife(): Boolean {
        if (isPlay) {
            if (fireMonitor.getCurrentState() == "on") return true
        }
        return DEBUG || Config.trackingEnabled
    }

    /**
     * Builds three on/off pairs: morning on in 7–9 and off between on+0.5 and 10, afternoon on in
     * 13–15 and off up to 16, evening on in 17–21 and off up to 23. For example, an on at 8.2
     * gives an off in 8.7–10, so each burn lasts at least half an hour.
     */
    private fun randomiseEvents() {
        val events = ArrayList<LocalTimeEvent>()
        var hours = RandomUtils.randomFloat(7f, 9f)
        var hours2 = RandomUtils.randomFloat(hours + 0.5f, 10f)
        events.add(LocalTimeEvent(hours, "on"))
        events.add(LocalTimeEvent(hours2, "off"))
        //2
        hours = RandomUtils.randomFloat(13f, 15f)
        hours2 = RandomUtils.randomFloat(hours + 0.5f, 16f)
        events.add(LocalTimeEvent(hours, "on"))
        events.add(LocalTimeEvent(hours2, "off"))
        //3
        hours = RandomUtils.randomFloat(17f, 21f)
        hours2 = RandomUtils.randomFloat(hours + 0.5f, 23f)
        events.add(LocalTimeEvent(hours, "on"))
        events.add(LocalTimeEvent(hours2, "off"))
        this.events = events
    }

    private fun update() {
        // NaN wind or temperature fall back to 0 and DEFAULT_TEMPERATURE (10), so the sprite never
        // receives NaN; DEBUG then forces the temperature to -20.
        var wind = context.windSpeed()
        if (wind.isNaN()) {
            wind = 0f
        }
        var temperature = context.weather().temperature.value
        if (temperature.isNaN()) {
            temperature = DEFAULT_TEMPERATURE
        }
        if (DEBUG) {
            temperature = -20f
        }
        smoke.applyTemperature(temperature)
        updateLight()
        // Wind is re-applied only when it differs from the sprite's current value.
        if (smoke.wind() != wind) {
            smoke.applyWind(wind)
        }
        validateLife()
    }

    private fun updateLight() {
        // Fills the sprite's colour transform for this part's distance from the landscape context,
        // then makes the sprite use it.
        val lightTransform = smoke.requestColorTransform()
        LandscapeContext.computeColorTransform(context, lightTransform, distance)
        smoke.applyColorTransform()
    }

    private fun validateLife() {
        val newLife = checkLife()
        // Returns early when the sprite's play flag already matches, so repeated calls do not
        // restart the smoke.
        if (smoke.play == newLife) return
        if (!newLife) {
            smoke.stop()
        }
        if (newLife) {
            smoke.start()
        }
        smoke.play = newLife
    }

    override fun doAttach() {
        container.addChild(smoke)
        // fireMonitor and smoke are created in doStart, so attaching relies on start having run
        // first; update then syncs weather and life at once.
        fireMonitor.changeEvent.add(onFireChange)
        update()
    }

    override fun doDetach() {
        container.removeChild(smoke)
        fireMonitor.changeEvent.remove(onFireChange)
    }

    override fun doDispose() {
        // fireMonitor and smoke exist only after doStart, so a part that never started has nothing
        // to dispose.
        if (!isStarted) return
        fireMonitor.dispose()
        smoke.dispose()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // A full or weather change refreshes temperature, wind, light and life; a light-only
        // change just recolours.
        if (delta.all || delta.weather) {
            update()
        } else {
            if (delta.light) {
                updateLight()
            }
        }
    }

    override fun doStart() {
        // Keeps a schedule given through setEvents instead of replacing it with random times.
        if (!::events.isInitialized) {
            randomiseEvents()
        }
        fireMonitor = LocalTimeMonitor()
        fireMonitor.setEvents(events)
        fireMonitor.setMoment(context.model.moment)
        smoke = SmokeSprite(checkNotNull(AssetHub.instance().resources().landscapeShareTask.spriteTree).requireTextures("Puff2"))
        // autoStart is off, so the sprite only begins when validateLife calls start.
        smoke.autoStart = false
        smoke.setX(x * vectorScale)
        smoke.setY(y * vectorScale)
    }

    fun setLocation(x: Float, y: Float) {
        this.x = x
        this.y = y
        // Before attach the stored x and y are applied at start; after attach the sprite is moved
        // directly, scaled by vectorScale.
        if (this.isAttached) {
            smoke.setX(x * vectorScale)
            smoke.setY(y * vectorScale)
        }
    }

    /**
     * Takes effect only if called before doStart, which is when the monitor reads the list.
     */
    fun setEvents(value: List<LocalTimeEvent>) {
        events = value
    }

    /**
     * When play turns off, checkLife drops its time-based branch, so the smoke stops unless DEBUG
     * or tracking is on.
     */
    override fun doPlay(play: Boolean) {
        validateLife()
    }
}
