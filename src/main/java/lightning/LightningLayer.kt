/*
 * Shows lightning sprites over the sky in step with thunder events. While content is visible, the
 * layer listens to the thunder model. A load event starts the texture atlas download once. Each
 * flash adds a box with the next frame of a six-frame cycle, keyed by the bolt's instance name,
 * and each finish removes that box. Layout scales every live box to the layer height and lifts it
 * slightly.
 */
package lightning

import bolt.BoltEvent
import app.core2.logError
import random.RandomSource
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import sky.SkyComponent
import app.sky.SkyModel
import app.util2.TextUtils2

class LightningLayer(sky: SkyModel) : SkyComponent(sky) {

    /**
     * The flash handler draws frame boltIndex + 1, so values 1 to 6 give frames 02 to 07.
     */
    private var boltIndex = 1

    /**
     * Live boxes keyed by bolt instance name; finish events look their box up here.
     */
    private val bolt2boxMap = HashMap<String, LightningBox>()
    private var lighteningTexture: TextureAtlasLoadTask? = null

    /**
     * Set only by a successful load; reading it earlier throws, which isAtlasLoaded lets callers
     * check first.
     */
    private lateinit var atlas: TextureAtlas


    private val onStartLoad = object : EventListener<BoltEvent> {
        override fun onEvent(event: BoltEvent) {
           // Only the first load event starts a download; later ones find the task already set.
           if (lighteningTexture == null) {
               loadTexture()
           }
        }

    }

    private val onBoltFlashStart = object : EventListener<BoltEvent> {
        override fun onEvent(event: BoltEvent) {
            // Flashes that arrive before the atlas has loaded, or after loading failed, are
            // dropped rather than queued.
            if (lighteningTexture == null) return
            val bolt = event.bolt
            val texture = lighteningTexture ?: throw IllegalStateException("Required value was null.")
            if (texture.isRunning) return
            if (texture.error != null) return

            val t = atlas.findRegion("lightening_" + TextUtils2.twoDigits(boltIndex + 1))
            val sprite = TextureSprite(t)
            // Advances after picking the frame: boltIndex 6 selects lightening_07, then becomes 7
            // and resets to 1, so the next flash uses lightening_02.
            boltIndex++
            if (boltIndex == 7) boltIndex = 1

            val lighteningBox = LightningBox(sprite)
            val oldBox = bolt2boxMap[bolt.instanceName]
            // A second flash under the same bolt name replaces the earlier box, and the old one is
            // detached so it does not stay on screen.
            if (oldBox != null) {
                logError("LighteningBox.onBoltFlashStart(), boltToLightening map item is already reserved")
                if (oldBox.parent != null) this@LightningLayer.removeChild(oldBox)
            }

            bolt2boxMap[bolt.instanceName] = lighteningBox

            this@LightningLayer.addChild(lighteningBox)
            // Maps the bolt ratio across the layer width and centres the sprite there; with width
            // 800 and ratio 0 the sprite's centre lands at 400.
            lighteningBox.x = this@LightningLayer.width * (bolt.ratio + 1) / 2 - sprite.width / 2
            invalidate()
        }
    }


    private val onBoltFinish = object : EventListener<BoltEvent> {
        override fun onEvent(event: BoltEvent) {
            if (lighteningTexture == null) return
            val bolt = event.bolt
            // A finish with no recorded box, such as after a failed load, is ignored.
            val box = bolt2boxMap[bolt.instanceName] ?: return
            if (box.parent != null) {
                this@LightningLayer.removeChild(box)
            } else {
                logError("LighteningBox.onBoltFinish(), lightening parent not found, uin=" + bolt.instanceName)
            }
            bolt2boxMap.remove(bolt.instanceName)
        }

    }

    private val onReady = object : EventListener<BoltEvent> {
        override fun onEvent(event: BoltEvent) {
            lighteningTexture
        }

    }

    private val onLoadFinish = object : Task2.Callback {
        override fun onFinish(event: TaskEvent) {
            val task = lighteningTexture ?: throw IllegalStateException("Required value was null.")
            // On error this only logs, leaving the atlas unset; later flashes then stop on the
            // task error.
            if (task.error == null) {
                atlas = task.getAtlas()
            }
            else {
                logError("LighteningBox texture load error...\n" + task.error)
            }
        }
    }


    override fun doContentVisible(value: Boolean) {
        val thunder = sky.context.thunder
        if (value) {
            thunder.loadEvent.add(onStartLoad)
            thunder.flashEvent.add(onBoltFlashStart)
            thunder.finishEvent.add(onBoltFinish)
            thunder.readyEvent.add(onReady)

            // On becoming visible, boxes left over from an earlier showing are detached, but their
            // map entries stay until that bolt's finish event, which then logs a missing parent.
            for (key in bolt2boxMap.keys) {
                val box = bolt2boxMap[key] ?: throw IllegalStateException("Required value was null.")
                if (box.parent != null) {
                    this.removeChild(box)
                }
            }
        } else {
            thunder.loadEvent.remove(onStartLoad)
            thunder.flashEvent.remove(onBoltFlashStart)
            thunder.finishEvent.remove(onBoltFinish)
            thunder.readyEvent.remove(onReady)
        }
    }

    override fun doLayout() {

        for (key in bolt2boxMap.keys) {
            val box = bolt2boxMap[key] ?: throw IllegalStateException("Required value was null.")
            // Scales each box so its body spans the layer height plus 5%; with height 1000 and
            // body height 500 the scale is 2.1.
            val to = height + height * 0.05f
            var s = to / box.body.height
            // About 40% of the time a box shrinks by a random amount up to 0.5, so that example
            // lands between 1.6 and 2.1; this draw is repeated on every layout.
            if (RandomSource.nextFloat() < 0.4f) {
                s -= RandomSource.nextFloat() / 2
            }
            box.scaleX = s
            box.scaleY = s

            // Raises the box by a tenth of the body's unscaled height.
            box.y = - box.body.height * 0.1f
        }


    }

    /**
     * Builds a box for any frame number; the atlas must already be loaded.
     */
    fun createBox(index:Int): LightningBox {
        val t = atlas.findRegion("lightening_" + TextUtils2.twoDigits(index))
        val sprite = TextureSprite(t)
        return LightningBox(sprite)
    }

    /**
     * Returns the existing task if one was started; otherwise it needs a stage renderer and throws
     * without one.
     */
    fun loadTexture(): TextureAtlasLoadTask {

        val dl = lighteningTexture
        if (dl != null) return dl
        val renderer = landscape.stage?.renderer ?: throw IllegalStateException("Required value was null.")
        val t = TextureAtlasLoadTask(renderer, "landscape/sky/lightening", 2)
        lighteningTexture = t
        t.onFinishCallback = onLoadFinish
        t.start()
        return t
    }

    companion object {
    }

    fun isAtlasLoaded(): Boolean {
        return this::atlas.isInitialized
    }
}
