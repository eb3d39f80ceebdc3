/*
 * Draws a smoke sprite whose visibility follows a time-of-day schedule and the part's play state,
 * and whose motion and tint follow the landscape's wind and light. doStart builds the
 * LocalTimeMonitor schedule and the sprite, and it has to run before doAttach, which adds the
 * sprite and listens for schedule changes. Smoke plays only while the part plays and the monitor's
 * current state is "ok". Weather or full context changes clear fireActive and rerun the wind, play
 * and light updates.
 */
package app.landscape.parts

import app.texture.AssetHub
import app.time.LocalTimeEvent
import app.time.LocalTimeMonitor
import landscape.LandscapeContext
import landscape.LandscapeContextDelta
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ParticleBook
import rs.lib.mp.pixi.Texture
import smoke.SmokeSprite
import yo.lib.mp.gl.landscape.core.LandscapePart
import rs.lib.mp.pixi.setX
import rs.lib.mp.pixi.setY

class SmokePart : LandscapePart("smoke_mc") {
    private lateinit var smoke: SmokeSprite
    private lateinit var fireMonitor: LocalTimeMonitor
    /**
     * Set from context.fireState on each schedule change; cleared on weather or full context
     * changes.
     */
    private var fireActive: Boolean = false
    private val fireListener: EventListener<LocalTimeEvent> = object : EventListener<LocalTimeEvent> {
        override fun onEvent(e: LocalTimeEvent) {
            fireActive = context.fireState.isActive()
            updatePlayState()
        }
    }

    init {
        parallaxDistance = SmokePart.parallaxDistance
    }

    private fun updatePlayState() {
        val fire: Boolean = isPlay && fireMonitor.getCurrentState() == "ok"
        // Returns early when the sprite already matches, so repeated calls do not restart a show,
        // hide or fade.
        if (smoke.play == fire) return
        // When the fire is active the smoke switches at once; smoke.play is set in both branches.
        if (fireActive) {
            if (fire) {
                smoke.showImmediately()
            } else {
                smoke.hideImmediately()
            }
            smoke.play = fire
        } else {
            if (fire) {
                smoke.fadeIn()
            } else {
                smoke.fadeOut()
            }
            smoke.play = fire
        }
    }

    private fun update() {
        var gust: Float = context.getWindSpeed()
        // NaN never equals itself, so without this step every update would count as a wind change
        // and refade the smoke.
        if (gust.isNaN()) {
            gust = 0.0f
        }
        if (smoke.windSpeed != gust) {
            smoke.windSpeed = gust
            if (smoke.play) {
                smoke.fadeOut()
                smoke.fadeIn()
            }
        }
        updatePlayState()
        updateLight()
    }

    private fun updateLight() {
        val colorTransform: FloatArray = smoke.requestColorTransform()
        LandscapeContext.updateColorTransform(context, colorTransform, SmokePart.parallaxDistance)
        smoke.applyColorTransform()
    }

    protected override fun doAttach() {
        container.addChild(smoke)
        fireMonitor.changeEvent.add(fireListener)
        update()
    }

    override fun doDetach() {
        container.removeChild(smoke)
        fireMonitor.changeEvent.remove(fireListener)
    }

    override fun doDispose() {
        // A part that never started has no monitor or sprite, and reading those lateinit fields
        // would throw.
        if (!isStarted) return
        fireMonitor.dispose()
        smoke.dispose()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.weather) {
            // After this reset, the next play change fades rather than switching at once.
            fireActive = false
            update()
        } else if (delta.light) {
            updateLight()
        }
    }

    override fun doStart() {
        fireMonitor = LocalTimeMonitor()
        // Alternating on/off points of the fire schedule
        val events = ArrayList<LocalTimeEvent>()
        events.add(LocalTimeEvent(0.5f, "ok"))
        events.add(LocalTimeEvent(3.0f, ""))
        events.add(LocalTimeEvent(6.0f, "ok"))
        events.add(LocalTimeEvent(7.0f, ""))
        events.add(LocalTimeEvent(8.0f, "ok"))
        events.add(LocalTimeEvent(9.0f, ""))
        events.add(LocalTimeEvent(14.0f, "ok"))
        events.add(LocalTimeEvent(15.083333f, ""))
        events.add(LocalTimeEvent(19.0f, "ok"))
        events.add(LocalTimeEvent(20.0f, ""))
        fireMonitor.setEvents(events)
        fireMonitor.setMoment(context.momentModel.moment)
        val particleBook = AssetHub.instance().resources().landscapeShareTask.spriteTree
        val vectorScale: Float = this.vectorScale
        // The shared sprite tree must already be loaded, since !! throws when it is null.
        val textures = particleBook!!.requireTextures("Puff2")
        smoke = SmokeSprite(textures)
        // Position and the 0.75 scale are multiplied by vectorScale; for example, a vectorScale of
        // 2.0 puts the sprite at x 2190 with scale 1.5.
        smoke.setX(1095.0f * vectorScale)
        smoke.setY(35.0f * vectorScale)
        val scale: Float = 0.75f * vectorScale
        smoke.scaleX = scale
        smoke.scaleY = scale
        smoke.setStartOffset(0.0f)
    }

    override fun doPlay(play: Boolean) {
        updatePlayState()
    }

    companion object {
        private var parallaxDistance: Float = 7000.0f
    }
}
