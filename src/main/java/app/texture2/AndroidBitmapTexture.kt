/*
 * Holds a GL texture whose pixels come from a BaseBitmap, loaded from a file path or a
 * TextureSource. The path and locator constructors install a factory that makes
 * BitmapTextureLoadTask, and that task calls setBitmapData. setBitmapData sizes the texture, sets
 * its format, wraps the buffer as texture data, marks it ready, registers it with the manager and
 * dispatches onChange. upload then sends the data to GL and calls reloadFromSource.
 * reloadFromSource drops the data and releases the bitmap on the worker thread through
 * BitmapManager, or through the bitmap itself when the texture has no source.
 */
package app.texture2

import assets.ResourceLocator
import app.bitmap.BaseBitmap
import app.bitmap.BitmapManager
import render.BufferTextureData
import resource.TextureSource
import resource.PathLocator
import rs.lib.android.RslibMpNative
import rs.lib.mp.pixi.PixiDebug
import rs.lib.mp.pixi.TextureManager
import app.core2.CrashReporter
import app.core2.logError
import app.core2.logInfo
import app.core2.workerThread

open class AndroidBitmapTexture : BitmapTexture {
    var path: String? = null
        private set
    var locator: TextureSource? = null
        private set
    private var currentBitmap: BaseBitmap? = null
    val bitmapData: BaseBitmap?
        get() = currentBitmap

    /**
     * Set to true only in setBitmapData; upload returns false until then.
     */
    private var ready = false

    constructor(manager: TextureManager, target: Int) : super(manager, target)

    /**
     * The name joins the path and the renderer's name, and the load task later uses it as its
     * name.
     */
    constructor(manager: TextureManager, path: String, target: Int, extraHeight: Int) : this(manager, target) {
        this.path = path
        this.setName(path + ", renderer=" + this.getManager().getRenderer().name)
        setExtraHeight(extraHeight)
        this.setLoadTaskFactory(BitmapTextureLoadTask.BitmapTextureLoadTaskFactory(this))
    }

    constructor(manager: TextureManager, locator: TextureSource, target: Int, extraHeight: Int) : this(manager, target) {
        this.locator = locator
        setExtraHeight(extraHeight)
        this.setLoadTaskFactory(BitmapTextureLoadTask.BitmapTextureLoadTaskFactory(this))
    }

    override fun isReloadable(): Boolean {
        return true
    }

    /**
     * Clears the texture data at once and releases the bitmap later on the worker thread, trying
     * path first, then PathLocator, then ResourceLocator. A texture with neither path nor locator
     * releases the bitmap under its own name. Once currentBitmap has been cleared, a later call
     * releases nothing, so upload followed by dispose releases the bitmap only once.
     */
    fun reloadFromSource() {
        setData(null)

        workerThread.post {
            val bitmap = currentBitmap ?: return@post
            currentBitmap = null
            val resource = locator

            if (path == null && resource == null) {
                val name = getName()
                if (name == null) {
                    throw IllegalStateException("Required value was null.".toString())
                } else {
                    bitmap.release(name)
                    return@post
                }
            }

            val path = path
            if (path != null) {
                BitmapManager.releasePath(path)
                return@post
            }

            if (resource == null) {
                throw IllegalStateException("Unexpected input, path=" + path + ", resource=" + resource)
            }

            if (resource is PathLocator) {
                BitmapManager.releasePath(resource.path())
                return@post
            }

            if (resource is ResourceLocator) {
                BitmapManager.releaseResource(resource.id())
                return@post
            }

            throw IllegalStateException("Unexpected locator")
        }
    }

    fun setBitmapData(bitmap: BaseBitmap?) {
        currentBitmap = bitmap
        if (bitmap == null) return

        setWidth(bitmap.width)
        setHeight(bitmap.height)
        setTotalHeight(getHeight())
        when (bitmap.pixelFormat) {
            BaseBitmap.PixelFormat.RGBA -> {
                // GL_RGBA
                setFormat(6408)
                setBytesPerPixel(4)
            }
            BaseBitmap.PixelFormat.GRAYSCALE -> {
                // GL_LUMINANCE
                setFormat(6409)
                setBytesPerPixel(1)
            }
            else -> {
            }
        }

        val bitmapBuffer = bitmap.getBuffer()
        setData(bitmapBuffer?.let { BufferTextureData(it) })
        ready = true

        // -1 turns this check off. Otherwise a too-small extraHeight is raised and reported: with
        // height 512 and extraHeight 256, extraHeight becomes 512.
        if (getExtraHeight() != -1 && getExtraHeight() < getTotalHeight()) {
            setExtraHeight(getTotalHeight())
            CrashReporter.setInt("height", getHeight())
            CrashReporter.setInt("extraHeight", getExtraHeight())
            CrashReporter.recordException(IllegalStateException("extraHeight < height"))
        }

        // The texture is added to the manager only on the first bitmap.
        if (!isAdded()) {
            getManager().add(this)
            setAdded(true)
        }

        getOnChange().dispatch(null)
    }

    /**
     * Clearing path and locator makes a later release go through the bitmap's own name.
     */
    fun replaceBitmapData(buffer: BaseBitmap) {
        path = null
        locator = null
        setBitmapData(buffer)
    }

    override fun upload(): Boolean {
        // An already loaded texture only notifies the native side with its current id and size.
        if (isLoaded()) {
            RslibMpNative.onTextureLoad(path, getTextureId(), getWidth(), getHeight())
            return true
        }

        if (!ready) {
            return false
        }

        // Ready, but with no bitmap or data, the texture records its identity for the crash report
        // before throwing.
        if (currentBitmap == null || getData() == null) {
            CrashReporter.setString("path", path)
            CrashReporter.setString("name", getName())
            CrashReporter.setString("resource", "$locator")
            throw NullPointerException("bitmap is null")
        }

        if (PixiDebug.enabled) {
            logInfo("buildGlTextureFromRsBitmap(), path=$path, texture.filter=${getFilter()}, name=${getName()}")
        }

        val success = uploadData(getData())

        val p = path
        // Once the data is in GL, the CPU copy is released; width and height stay set for the
        // notification.
        reloadFromSource()
        RslibMpNative.onTextureLoad(p, getTextureId(), getWidth(), getHeight())
        return success
    }

    override fun dispose() {
        // A second dispose is logged and skipped, so the bitmap is not released twice.
        if (isDisposed()) {
            logError("texture is already disposed, skipped, path=$path")
            return
        }

        reloadFromSource()
        super.dispose()
    }
}
