package sky

import app.sky.ChangeState
import app.sky.Light
import app.sky.SkyChange
import app.sky.SkyModel
import landscape.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.LayoutBox
import skystate.SkyDelta

/**
 * A layer of the sky (clouds, overcast, sun, moon, rainbow, lightning): a box laid out over the
 * sky that hears the sky model's changes while it is on stage. A change reaches the layer through
 * one of three hooks, each with the change in the form that its layers read: onEvent (SkyDelta),
 * onSkyChanged (SkyChange), onDelta (ChangeState); each hook that is not overridden hands on to
 * the next.
 */
abstract class SkyComponent(base: BaseSky) : LayoutBox() {
    constructor(model: SkyModel) : this(SkyContext(model))

    val sky: SkyContext = base as? SkyContext ?: SkyContext(base.model)

    val skyContext: SkyContext
        get() = sky

    val skyState: BaseSky
        get() = sky

    /** The landscape context, whose stage the layer draws on. */
    val landscape: LandscapeContext
        get() = sky.context

    fun getModel(): BaseSky = sky

    fun getContext(): SkyContext = sky

    fun skyModel(): SkyModel = sky.model

    fun landscapeContext(): LandscapeContext = sky.context

    private var change: Light? = null

    private val skyListener = EventListener<DeltaEvent> { e ->
        val light = e.delta as? Light ?: return@EventListener
        change = light
        try {
            onEvent(DeltaEvent(e.type, SkyDelta(light)))
        } finally {
            change = null
        }
    }

    open fun onEvent(e: DeltaEvent) {
        val light = change ?: return
        onSkyChanged(DeltaEvent(e.type, SkyChange(light)))
    }

    open fun onSkyChanged(e: DeltaEvent) {
        val light = change ?: return
        onDelta(DeltaEvent(e.type, ChangeState(light)))
    }

    open fun onDelta(e: DeltaEvent) {
    }

    override fun doStageAdded() {
        super.doStageAdded()
        sky.model.changed.add(skyListener)
    }

    override fun doStageRemoved() {
        sky.model.changed.remove(skyListener)
        super.doStageRemoved()
    }
}
