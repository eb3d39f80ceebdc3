/*
 * Shows a tappable pumpkin made of a day sprite and a night container whose body and innerGlow
 * children flicker. Light changes in the landscape context, being added to the stage, and
 * night-time taps all lead to updateLight. It recolours the layers by the actor's distance and
 * shows the night layer only at night while lightOn holds. By day a tap plays a random sound from
 * soundNames instead, panned by screen position.
 */
package seasonal.pumpkin

import app.core2.Config
import app.core2.CrashReporter
import app.texture.AssetHub
import platform.Platform
import random.RandomUtils
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Sprite
import landscape.LandscapeContextDelta
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView
import rs.lib.mp.pixi.isDisposed
import rs.lib.mp.pixi.setAlpha
import rs.lib.mp.pixi.setHeight
import rs.lib.mp.pixi.setHitRect
import rs.lib.mp.pixi.setVisible
import rs.lib.mp.pixi.setWidth

class PumpkinActor(landscapeView: LandscapeView) : LandscapeActor(landscapeView, DisplayObjectContainer()) {
    private var flickerTime = 0f
    private val soundNames = arrayOf(
        "dog-05",
        "dog-06",
        "dog-08",
        "dog-10",
    )
    /**
     * This is the user's toggle for the night light. It has no effect by day, when the night layer
     * is always hidden.
     */
    private var lightOn = true
    /**
     * flickerTime runs from 0 up to flickerPeriod at flickerSpeed per unit of dt, and then a new
     * period and speed are drawn.
     */
    private var flickerPeriod = 1f
    private var flickerSpeed = 0.001f
    private val dayColorTransform = ColorMatrixUtil.create()
    private val nightColorTransform = ColorMatrixUtil.create()
    private val dayPicture: DisplayObject
    private val nightContainer: DisplayObjectContainer
    private val bodyPicture: DisplayObject
    private val innerGlowPicture: DisplayObject
    private val tmpPoint = Point3()
    private val stageListener = TapListener()
    private val clickListener: TapListener.TapHandler = object : TapListener.TapHandler() {
        override fun handle(e: DisplayEvent) {
            toggleLight()
        }
    }
    private val deltaListener: EventListener<DeltaEvent?> = object : EventListener<DeltaEvent?> {
        override fun onEvent(value: DeltaEvent?) {
            if (isDisposed()) return
            val delta = (value as DeltaEvent).delta as LandscapeContextDelta
            if (delta.all || delta.light) updateLight()
        }
    }

    init {
        name = "pumpkin"
        isInteractive = true
        val atlasBank = checkNotNull(AssetHub.getInstance().resources.landscapeShareTask.spriteTree)
        val dayPicture = atlasBank.createByKey("PumpkinDay") as Sprite
        dayPicture.name = "day"
        this.dayPicture = dayPicture
        (content as DisplayObjectContainer).addChild(dayPicture)
        val nightContainer = atlasBank.createByKey("PumpkinNight") as DisplayObjectContainer
        nightContainer.name = "night"
        this.nightContainer = nightContainer
        (content as DisplayObjectContainer).addChild(this.nightContainer)
        // Measured once the pictures are in the content, so the size is theirs.
        val bodyBounds = Point3()
        DisplayUtil.measureBounds(content, bodyBounds)
        // The actor keeps the true picture size, but the hit area is widened to at least 30
        // density units each way, centred on the origin. For example, a 20 by 50 picture at
        // density 2 gets a 60 by 60 rectangle starting at (-30, -30).
        width = bodyBounds.x
        height = bodyBounds.y
        bodyBounds.x = maxOf(bodyBounds.x, 30f * Platform.getDensity())
        bodyBounds.y = maxOf(bodyBounds.y, 30f * Platform.getDensity())
        val hitRect = Rectangle(-bodyBounds.x / 2, -bodyBounds.y / 2, bodyBounds.x, bodyBounds.y)
        setHitRect(hitRect)
        // Both children must exist in the night container, because a missing one makes the cast
        // fail during construction.
        bodyPicture = nightContainer.getChildByNameOrNull("body") as DisplayObject
        innerGlowPicture = nightContainer.getChildByNameOrNull("innerGlow") as DisplayObject
        stageListener.attach(this, clickListener)
        landscapeView.context.onChange.add(deltaListener)
    }

    private fun toggleLight() {
        if (landscapeView.context.isNight) {
            lightOn = !lightOn
            updateLight()
            playSound("light_switch_1")
        } else {
            playSound(RandomUtils.pick(soundNames))
        }
    }

    private fun playSound(name: String) {
        val pcm = landscapeView.context.getSoundHandle()
        // Only x is reset. Local x 0 is mapped into the landscape container, and the pan runs from
        // -1 at container x 0, through 0 at half the viewport width, to 1 at its full width.
        tmpPoint.x = 0f
        val globalPoint = localToGlobal(tmpPoint)
        val containerPoint = landscapeView.container.globalToLocal(globalPoint)
        val pan = (containerPoint.x / landscapeView.landscape.getViewportWidth() * 2 - 1).toFloat()
        pcm.play("yolib/$name", 0.1f, pan)
    }

    private fun updateLight() {
        // With crash reporting on, a call after the view is disposed throws. Otherwise the call
        // does nothing.
        if (landscapeView.isDisposed) {
            if (Config.crashReportingEnabled) {
                throw RuntimeException("Landscape is already disposed, landscape=" + landscapeView.landscape)
            }
            return
        }
        val context = landscapeView.context
        val isNight = context.isNight
        val on = isNight && lightOn //if night then can on else can off in a day
        var distance = distance
        // A NaN distance falls back to worldZ divided by the projector's zScale, and if that is
        // still NaN, to 1000 with a recorded exception.
        if (distance.isNaN()) {
            if (landscapeView.hasProjector()) distance = worldZ / landscapeView.projector.zScale
            if (distance.isNaN()) {
                CrashReporter.recordException(IllegalStateException("distance is NaN"))
                distance = 1000f
            }
        }
        // Both transforms are rebuilt on every call, the second with the light variant. The day
        // picture is recoloured even while the night layer is shown.
        context.updateColorTransform(dayColorTransform, distance)
        context.updateColorTransform(nightColorTransform, distance, "light")
        dayPicture.setColorTransform(dayColorTransform)
        nightContainer.setVisible(on)
        if (on) nightContainer.setColorTransform(nightColorTransform)
    }

    override fun doDispose() {
        landscapeView.context.onChange.remove(deltaListener)
        stageListener.detach()
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        updateLight()
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        if (nightContainer.isVisible) {
            flickerTime += flickerSpeed * dt
            if (flickerTime > flickerPeriod) {
                flickerTime = 0f
                // New periods fall between 0.5 and 1.0, and new speeds between 0.05/1000 and
                // 0.45/1000 per unit of dt.
                flickerPeriod = minOf(1.0, 0.8 * random.RandomSource.Default.nextDouble() + 0.5).toFloat()
                flickerSpeed = ((0.4f * random.RandomSource.Default.nextDouble() + 0.05f) / 1000).toFloat()
            }
            // The triangle rises from 0 at the start of a cycle to flickerPeriod at its middle,
            // then falls back to 0. With a period of 1, the body alpha swings from 0.2 to 0.8, and
            // the inner glow from 0.4 to 1.2, capped at 1.
            val triangle = flickerPeriod - Math.abs(flickerTime - flickerPeriod / 2) * 2
            val alpha = 0.6 * triangle + 0.2
            bodyPicture.setAlpha(minOf(1.0, alpha).toFloat())
            val innerGlowAlpha = 0.8 * triangle + 0.4
            innerGlowPicture.setAlpha(minOf(1.0, innerGlowAlpha).toFloat())
        }
    }
}
