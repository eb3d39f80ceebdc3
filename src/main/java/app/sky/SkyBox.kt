/*
 * Keeps the sky's layers sized to the sky model's area, scale and offset. The lightning layer is
 * added at once. The textured layers join at indices 0 to 4, beneath it: immediately if the
 * texture group has already succeeded, or later from the group's finish signal. The box starts the
 * group itself if nothing has started it yet. The model listener reapplies the bounds on size,
 * offset or full-refresh changes, and doLayout passes the box size to each SkyComponent child.
 * Disposal removes both listeners.
 */
package app.sky

import app.rainbow.RainbowView
import app.texture.SkyTextureRepo
import app.weather.sky.CloudSprites
import app.weather.sky.OvercastLayer
import landscape.glow.MoonBox
import landscape.glow.SunBox
import lightning.LightningLayer
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.LayoutBox
import sky.SkyComponent
import sky.SkyContext

/**
 * The sky's layers over the sky model's area, back to front: moon, sun, clouds, overcast,
 * rainbow, lightning. The box takes the model's size, scale and offset; the layers but the
 * lightning join once the landscapes' shared sky textures (their sprites) have loaded.
 */
class SkyBox(val model: SkyModel, private val textures: SkyTextureRepo) : LayoutBox() {
    private val skyContext = SkyContext(model)
    val moonBox = MoonBox(skyContext)
    val sunBox = SunBox(skyContext)
    var cloudSprites: CloudSprites? = null
        private set
    var overcastLayer: OvercastLayer? = null
        private set
    val rainbowView = RainbowView(model)
    val lightningLayer = LightningLayer(model)

    val lightning: LightningLayer
        get() = lightningLayer

    /**
     * Only Light deltas carry the dirty flags; any other delta is ignored.
     */
    private val modelListener = EventListener<DeltaEvent> { e ->
        val change = e.delta as? Light ?: return@EventListener
        if (change.sizeDirty || change.offsetDirty || change.fullRefresh) applyModelBounds()
    }

    private val texturesListener = EventListener<Event> {
        // A group that finishes without success adds nothing, so only the lightning shows. A box
        // disposed before loading ends adds nothing either.
        if (!isDisposed && textures.taskGroup.isSuccess()) addTexturedLayers()
    }

    init {
        name = "skyBox"
        addChild(lightningLayer)
        model.changed.add(modelListener)
        applyModelBounds()
        val group = textures.taskGroup
        // There are three cases. Success adds the layers now; a running group is waited for; a
        // group that finished without success adds none.
        if (group.isSuccess()) {
            addTexturedLayers()
        } else if (!group.isFinished) {
            group.onFinishSignal.add(texturesListener)
            if (!group.isStarted()) group.start()
        }
    }

    private fun addTexturedLayers() {
        // Keeps a second call from adding the layers twice.
        if (cloudSprites != null) return
        val clouds = CloudSprites(model, textures.skyAtlasTask.getAtlas())
        val overcast = OvercastLayer(model, textures.overcastTextureTask.requireTexture())
        cloudSprites = clouds
        overcastLayer = overcast
        // Behind the lightning, which loads its own sprites.
        for ((i, layer) in listOf(moonBox, sunBox, clouds, overcast, rainbowView).withIndex()) {
            // Indices 0 to 4 put the moon at the back and the rainbow directly under the
            // lightning, which was added first and ends up at index 5.
            addChildAt(layer, i)
        }
        invalidate()
    }

    private fun applyModelBounds() {
        val width = model.getWidth()
        val height = model.getHeight()
        // A model without a size yet leaves the box unchanged. The bounds are applied on a later
        // size change.
        if (width <= 0f || height <= 0f) return
        scaleX = model.getScale()
        scaleY = model.getScale()
        x = model.offsetX
        y = model.offsetY
        setSize(width, height)
    }

    override fun doLayout() {
        // The scale is set on the box itself, so children get its unscaled width and height.
        for (child in children) {
            if (child is SkyComponent) child.setSize(width, height)
        }
    }

    override fun doDispose() {
        model.changed.remove(modelListener)
        textures.taskGroup.onFinishSignal.remove(texturesListener)
        super.doDispose()
    }
}
