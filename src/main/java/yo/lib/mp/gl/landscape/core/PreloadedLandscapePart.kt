/*
 * Landscape part whose content is built from a sprite tree loaded asynchronously from filePath.
 * refreshAttachment compares isReady with the active flag. On becoming ready it starts the texture
 * load once, or builds content at once if the load has already finished; on becoming unready it
 * removes the content. When the load finishes, content is added only if the load was neither
 * cancelled nor failed and the part is still attached and ready. Subclasses build the container in
 * createPart and are notified after it is added and before it is removed.
 */
package yo.lib.mp.gl.landscape.core

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.TextureLoadTask
import rs.lib.mp.pixi.TextureLoader
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

abstract class PreloadedLandscapePart(private val filePath: String, landscapePartName: String?, landscapePartType: String?) : LandscapePart(landscapePartName, landscapePartType) {
    /**
     * Created on first activation, reused by every later activation, and disposed with the part.
     */
    private lateinit var _preloadTask: TextureLoader
    private var active = false
    @JvmField
    protected var part: DisplayObjectContainer? = null
    @JvmField
    var scale: Float = 1f

    private val preloadListener = object : Task.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (_preloadTask.isCancelled) return
            if (_preloadTask.error != null) return
            if (!isAttached) return
            if (!isReady()) return
            addContent()
        }
    }

    protected abstract fun onPartAdded()

    protected abstract fun onPartRemoving()

    protected abstract fun createPart(spriteTree: SpriteTree): DisplayObjectContainer

    protected abstract fun isReady(): Boolean

    private fun addContent() {
        // Content is added at most once per activation: checkPreload skips while the load runs,
        // and the listener handles the finish.
        require(part == null)
        val tree = checkNotNull(_preloadTask.spriteTree)
        require(isReady())
        val part = createPart(tree)
        this.part = part
        container.addChild(part)
        onPartAdded()
    }

    private fun startPreload() {
        if (this::_preloadTask.isInitialized) return
        val task = TextureLoadTask(renderer, filePath, 4)
        task.onFinishCallback = preloadListener
        _preloadTask = task
        task.start()
    }

    private fun removeContent() {
        val part = part ?: return
        onPartRemoving()
        val parent = checkNotNull(part.parent)
        parent.removeChild(part)
        this.part = null
    }

    private fun checkPreload() {
        if (!this::_preloadTask.isInitialized) {
            startPreload()
            return
        }
        // While the load runs, nothing is added here; the finish listener adds the content
        // instead.
        if (_preloadTask.isRunning) return
        if (_preloadTask.error != null) return
        addContent()
    }

    override fun doAttach() {
        refreshAttachment()
    }

    /**
     * Clearing active lets the next attach re-run the readiness check and rebuild the content.
     */
    override fun doDetach() {
        if (!active) return
        active = false
        removeContent()
    }

    override fun doDispose() {
        if (!this::_preloadTask.isInitialized) return
        if (_preloadTask.isRunning) {
            _preloadTask.cancel()
        }
        _preloadTask.dispose()
    }

    /**
     * Subclasses call this when the result of isReady may have changed; calls that leave readiness
     * unchanged do nothing.
     */
    protected fun refreshAttachment() {
        val value = isReady()
        if (active == value) return
        active = value
        if (!value) {
            removeContent()
            return
        }
        checkPreload()
    }
}
