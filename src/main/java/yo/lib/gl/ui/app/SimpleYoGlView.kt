/*
 * Base GL surface view that builds a named preload task when the surface is created and lets
 * subclasses add steps to it. On success, it builds a button HUD only if a UI atlas task was set.
 * Each frame copies renderer stats; if a monitor TextView is set, the text is formatted on the
 * worker thread and posted to the view. A and B clicks run subclass hooks on the worker thread.
 * Layout runs after preload and on each stage resize, and dispose cancels a running preload.
 */
package yo.lib.gl.ui.app

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.TextView

import app.core2.getWorkerThread
import app.graphics.HorizontalLayout
import app.texture.AssetHub
import app.tooltip.DisplayGroup

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixelDensity
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent

import rs.lib.mp.gl.ui.Button2
import ui.UiInitializer

import yo.lib.gl.stage.YoGLSurfaceView

@SuppressLint("ObsoleteSdkInt")
abstract class SimpleYoGlView(activity: Activity) : YoGLSurfaceView(activity) {
    protected var monitorTextView: TextView? = null
    private var glPreloadTask: CompositeTask? = null
    /**
     * Set by preloadXxhdpiUiAtlasTask. When it is null, no HUD is built and doLayout returns
     * early.
     */
    protected var uiAtlasTask: TextureAtlasLoadTask? = null
    /**
     * Assigned only in doCreateHud, which runs only when uiAtlasTask is set. doLayout reads it
     * after the same null check.
     */
    private lateinit var buttonContainer: DisplayGroup

    protected var lastFps = 0
    protected var lastDrawCount = 0
    protected var lastTotalQuadCount = 0

    /**
     * Formatted monitor text must fit in these 128 chars, because getChars copies the whole
     * builder into it.
     */
    protected val charArray = CharArray(128)

    /**
     * Receives the preload task before it starts, so subclasses can add their loading steps to it.
     */
    protected abstract fun doGlSurfaceCreated(glView: CompositeTask?)

    override fun doDispose() {
        if (glPreloadTask?.isRunning() == true) {
            glPreloadTask?.cancel()
        }
        // The resize listener is added only after a successful preload, so it is removed only in
        // that case.
        if (isGlPreloaded) {
            stage.resizeSignal.remove(onResize)
        }
        super.doDispose()
    }

    protected open fun doFormatMonitor() : StringBuilder {
        val monitorStringBuilder = StringBuilder()
        monitorStringBuilder.setLength(0)
        monitorStringBuilder.append("FPS: ").append(lastFps).append("\n")
        val memoryCount = Runtime.getRuntime().totalMemory() / 1048576.0 - Runtime.getRuntime().freeMemory() / 1048576.0
        val maxMemory = Runtime.getRuntime().maxMemory() / 1048576.0
        // Used heap is total minus free, in MB, floored to two decimals: 12.3456 becomes 12.34.
        monitorStringBuilder.append("Memory: ").append(Math.floor(memoryCount * 100) / 100f).append("/")
            .append(Math.floor(maxMemory * 100) / 100.0).append(" MB")
        return monitorStringBuilder
    }


    override fun doGlSurfaceCreated() {
        val glPreloadTask = CompositeTask().also {
            this.glPreloadTask = it
            // The frame listener is attached before the preload starts.
            renderer.drawFrameSignal.add(::onDrawFrame)
        }
        glPreloadTask.setName("glPreload")
        glPreloadTask.setOnFinishCallbackFun(::onGlPreloadFinish)
        doGlSurfaceCreated(glPreloadTask)
        glPreloadTask.start()
    }

    private val onResize = object : EventListener<Any> {
        override fun onEvent(p0: Any?) {
            layout()
        }

    }

    protected open fun doGlPreloadFinish() {}
    private fun layout() {
        doLayout()
    }

    protected open fun doLayout() {
        this.uiAtlasTask ?: return
        val rightMargin = 8 * stage.uiManager.density
        buttonContainer.apply()
        // Puts the button row at the top right, 8 density units in from the edges. With stage
        // width 1080, density 3 and row width 200, x = 856 and y = 24.
        buttonContainer.x = stage.width - buttonContainer.width - rightMargin
        buttonContainer.y = rightMargin
    }

    private fun doCreateHud(): DisplayObjectContainer {
        val buttonContainer = doCreateButtonContainer()
        this.buttonContainer = buttonContainer
        return buttonContainer
    }

    private fun doCreateButtonContainer(): DisplayGroup {
        val uiManager = stage.uiManager
        val layout = HorizontalLayout()
        layout.itemSpacing = 8 * uiManager.density
        val c = DisplayGroup(layout)
        doFillButtons(c)
        return c
    }

    private fun doFillButtons(buttonContainer: DisplayGroup) {
    }

    /**
     * Each button's click posts the matching doAAction or doBAction hook to the worker thread.
     */
    protected fun fillABButtons(buttonContainer: DisplayGroup) {
        val aButton = Button2()
        aButton.setup()
        aButton.clickSignal.add(onAAction)
        aButton.setLabel("A")
        buttonContainer.addChild(aButton)
        val bButton = Button2()
        bButton.setup()
        bButton.clickSignal.add(onBAction)
        bButton.setLabel("B")
        buttonContainer.addChild(bButton)
    }

    private val onAAction = object: EventListener<Event> {
        override fun onEvent(event: Event?) {
            getWorkerThread().post {
                doAAction()
            }
        }
    }

    private val onBAction = object: EventListener<Event> {
        override fun onEvent(event: Event?) {
            getWorkerThread().post() {
                doBAction()
            }
        }
    }

    protected open fun doAAction() {
    }

    protected open fun doBAction() {
    }

    internal fun onDrawFrame(e: Any?) {
        doDrawFrame()
        // Stats are copied after doDrawFrame, so during that hook the last* fields still hold the
        // previous frame's values.
        lastFps = renderer.fps
        lastDrawCount = renderer.drawCount
        lastTotalQuadCount = renderer.totalQuadCount
        if (monitorTextView != null) {
            getWorkerThread().enqueue {
                val sb = doFormatMonitor()
                sb.getChars(0, sb.length, charArray, 0)
                val text = sb.toString()
                // Re-reads the field in case it became null. TextView.post sets the text on the
                // view's UI thread.
                monitorTextView?.let { tv -> tv.post { tv.text = text } }
            }
        }
    }

    protected open fun doDrawFrame() {
    }


    internal fun onGlPreloadFinish(e: TaskEvent) {
        // An unsuccessful preload leaves isGlPreloaded false, so no HUD, layout or resize listener
        // is set up.
        if (!e.task.isSuccess()) return
        isGlPreloaded = true
        uiAtlasTask?.let {
            // The atlas and the UI initializer are set before doCreateHud builds the buttons.
            AssetHub.instance().setUiAtlas(it.atlas)
            stage.uiManager.setInitializer(UiInitializer(stage.uiManager))
            stage.addChild(doCreateHud())
        }
        doGlPreloadFinish()
        layout()
        stage.resizeSignal.add(onResize)
    }

    protected fun preloadXxhdpiUiAtlasTask(): TextureAtlasLoadTask {
        // Storing the task in uiAtlasTask is what makes onGlPreloadFinish build the HUD. The task
        // is neither started nor added to the preload task here.
        val result = TextureAtlasLoadTask(renderer, "ui", 2)
        result.sizeIndex = 4
        result.loadMode = (512 * PixelDensity.scaleFor(4)).toInt()
        uiAtlasTask = result
        return result
    }

    protected fun fullFormatMonitor(): StringBuilder {
        val monitorStringBuilder = StringBuilder()
        monitorStringBuilder.setLength(0)
        monitorStringBuilder.append("FPS: ").append(lastFps).append("\n")
        monitorStringBuilder.append("Draw count: ").append(lastDrawCount).append("\n")
            .append("Quad count: ").append(lastTotalQuadCount).append("\n")
        val javaMemory = Runtime.getRuntime().totalMemory() / 1048576.0 - Runtime.getRuntime().freeMemory() / 1048576.0
        val maxMemory = Runtime.getRuntime().maxMemory() / 1048576.0
        monitorStringBuilder.append("Memory: ")
            .append(Math.floor(javaMemory * 100) / 100f).append("/").append(Math.floor(maxMemory * 100) / 100.0).append(" MB")
            .append("\n").append("\n")
        val appTextureMemory = renderer.appTextureMemory
        monitorStringBuilder.append("App Texture Manager: ").append("" + appTextureMemory).append(" MB").append("\n")
        // Total adds texture MB to whole heap MB and floors the sum: 20.5 and 130.7 give
        // floor(20.5 + 130) = 150.
        monitorStringBuilder.append("Total: ")
            .append(Math.floor(appTextureMemory + Math.floor(Runtime.getRuntime().totalMemory() / 1048576.0)) * 100 / 100f)
            .append(" MB")
        return monitorStringBuilder
    }

    /**
     * Set only after a successful preload. doDispose checks it before removing the resize
     * listener.
     */
    protected var isGlPreloaded = false
}
