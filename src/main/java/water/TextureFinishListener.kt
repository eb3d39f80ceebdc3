package water

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureTask

/**
 * Told when a water texture (foam, ice, noise) has loaded. The layer reads the texture from the
 * task while it draws; if the layer was disposed before the load ended, the texture is disposed
 * here, as nothing else would release it.
 */
class TextureFinishListener(private val task: TextureTask, private val layer: WaterLayer) : EventListener<Event> {
    override fun onEvent(value: Event?) {
        if (task.isSuccess && layer.isDisposed) {
            task.texture?.dispose()
        }
    }
}
