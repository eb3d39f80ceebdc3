package skyholder

import app.precip.PrecipBox
import app.sky.SkyBox
import app.sky.SkyModel
import app.texture.AssetHub
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The part of a landscape view that owns its sky model, made when the part is initialised, the
 * sky's layers ([SkyBox]), put behind the landscape while the part is attached, and the
 * precipitation ([PrecipBox]), put in front of it once the shared sky textures have loaded.
 */
class SkyHolder : LandscapePart() {
    lateinit var model: SkyModel
        private set

    private var skyBox: SkyBox? = null
    private var precipBox: PrecipBox? = null

    private val texturesListener = EventListener<Event> { addPrecipitation() }

    override fun doInit() {
        model = SkyModel(context)
    }

    /**
     * The sky's textures are the app stage's; on another stage, while the renderer has none, or
     * before the stage's sky textures have loaded, there are no sky layers.
     */
    override fun doAttach() {
        val stage = runCatching { context.stage }.getOrNull()
        if (skyBox == null && (stage !is AssetHub || !stage.resources().taskGroup.isSuccess)) return
        container.addChildAt(get(), 0)
        val group = (context.stage as AssetHub).resources().taskGroup
        if (group.isSuccess()) addPrecipitation() else group.onFinishSignal.addOnceListener(texturesListener)
    }

    private fun addPrecipitation() {
        val group = (context.stage as AssetHub).resources().taskGroup
        if (precipBox != null || isDisposed || !group.isSuccess()) return
        val box = PrecipBox(context)
        precipBox = box
        checkNotNull(parent).add(box)
    }

    override fun doDetach() {
        skyBox?.let { it.parent?.removeChild(it) }
    }

    /** The sky's layers; made on the first call if the part is not attached yet. */
    fun get(): SkyBox = skyBox ?: SkyBox(model, (context.stage as AssetHub).resources()).also { skyBox = it }

    fun sky(): SkyBox = get()

    override fun doDispose() {
        precipBox?.dispose()
        precipBox = null
        skyBox?.dispose()
        skyBox = null
        if (this::model.isInitialized) model.dispose()
    }
}
