/*
 * Loads landscape thumbnails through Picasso and reports when they are ready. loadThumbnail sends
 * each item down one of two paths. One is a direct load of its thumbnail URL; if that fails, a
 * ThumbnailTask builds a file from the landscape and readyEvent announces it. The other is an
 * asset load, whose completions are merged into one main-thread changeSignal per batch. Requested
 * paths collect in requestTags for cancellation and cache invalidation, and setThumbnailSize must
 * be called before any load because thumbnailSize is lateinit.
 */
package app.image

import android.content.Context
import android.net.Uri
import collections.CollectionUtils
import app.core2.Config
import app.download.FeatureFlags
import app.event.Signal
import app.image.transform.ThumbnailTransform
import log.Logger
import core.AppHolder
import app.organizer.LandscapeViewItem
import yo.app.R.dimen as DimenIds
import yo.app.R.drawable as DrawableIds
import app.time.DelayTimer
import app.util2.MiscHelper
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.toListener
import rs.lib.mp.pixi.Point2
import yo.lib.mp.model.landscape.LandscapeInfo

abstract class LandscapeThumbnailLoader(
    context: Context
) {
    @JvmField
    var placeholderResId = DrawableIds.thumbnail_placeholder
    @JvmField
    var readyEvent = Signal<ThumbnailReadyEvent>()
    private var tasks: MutableMap<String, ThumbnailTask> = ConcurrentHashMap()
    private var disposed = false
    private var handler = AppHolder.shared.get().getMainHandler()
    /**
     * Paths and generated file URIs this loader has requested, used as Picasso tags by
     * cancelRequests and as URIs to invalidate by clearCache.
     */
    private var requestTags: MutableList<String> = ArrayList()

    private lateinit var thumbnailSize: Point2
    private var defaultTransform: ThumbnailTransform

    private var customTransform: Transformation? = null

    init {
        // A loader created while an earlier loader's dispose timer is pending cancels that timer,
        // so the cached thumbnails are kept instead of being invalidated when it fires.
        disposeTimer?.let {
            Logger.i(TAG, "init: removing dispose timer")
            it.cancel()
            it.changeEvent.clear2()
            disposeTimer = null
        }
        val radius = context.resources.getDimensionPixelSize(DimenIds.thumbnailCornerRadius)
        defaultTransform = ThumbnailTransform(radius, 0, ThumbnailTransform.ScaleMode.ALL)
    }

    private fun cancelRequests() {
        for (tag in requestTags) {
            picasso.cancelTag(tag)
        }
    }

    private fun loadAssetThumbnail(filePath: String, loader: ImageLoadListener) {
        val callback = ThumbnailCallback(filePath)
        callbacks[filePath] = callback
        loader.onFinish()
        val builder = picasso.load(filePath.replace("assets://", "file:///android_asset/")).tag(filePath).centerCrop()
            .resize(thumbnailSize.x.roundToInt(), thumbnailSize.y.roundToInt())
        if (transformEnabled) {
            builder.transform(customTransform ?: defaultTransform)
        }
        builder
            .placeholder(placeholderResId)
        loader.load(builder, callback)
    }

    /**
     * The ImageLoadListener receives the image itself, so success needs no work here, while an
     * error starts building the thumbnail from the landscape archive.
     */
    private fun loadContentThumbnail(position: Int, viewItem: LandscapeViewItem, loader: ImageLoadListener) {
        loader.onProgress(placeholderResId)
        val callback = object : Callback {
            override fun onSuccess() {}
            override fun onError(e: Exception) {
                createArchiveThumbnail(position, viewItem)
            }
        }
        val builder = picasso.load(viewItem.thumbnailUrl).centerCrop()
            .resize(thumbnailSize.x.roundToInt(), thumbnailSize.y.roundToInt())
        if (transformEnabled) {
            builder.transform(customTransform ?: defaultTransform)
        }
        builder.placeholder(placeholderResId)
        loader.load(builder, callback)
    }

    private var callbacks: MutableMap<String, ThumbnailCallback> =
        HashMap()

    private var queuedPaths: MutableSet<String> = HashSet()

    @JvmField
    var changeSignal = Signal<Any?>()

    /**
     * The batch is cleared before dispatching, so a path that finishes during or after the
     * dispatch starts a new batch and a new post.
     */
    private var notifyRunnable = Runnable {
        queuedPaths.clear()
        changeSignal.dispatch(null)
    }

    private inner class ThumbnailCallback(private val path: String) : Callback {

        override fun onSuccess() {
            scheduleNotify(path)
        }

        override fun onError(e: Exception) {
            Logger.error(TAG, "download: onError $path")
            scheduleNotify(path)
        }
    }

    private fun scheduleNotify(path: String) {
        if (disposed) return
        if (queuedPaths.contains(path)) return
        queuedPaths.add(path)
        // Only the first path of a batch posts the notify runnable. Later paths only join
        // queuedPaths until the runnable clears the set, so one notification is posted per batch.
        if (queuedPaths.size != 1) return
        handler.post(notifyRunnable)
    }

    fun setThumbnailSize(thumbnailSize: Point2) {
        this.thumbnailSize = thumbnailSize
    }

    fun setTransformEnabled(value: Boolean) {
        transformEnabled = value
    }

    private var transformEnabled = true


    /**
     * Returns without work if the item has no landscapeInfo or thumbnailUrl, or if a task for that
     * URL is already running.
     */
    protected fun createArchiveThumbnail(position: Int, viewItem: LandscapeViewItem) {
        Logger.i(TAG, "createThumbnailFromLandscapeArchive: ${viewItem.landscapeId}")
        MiscHelper.flushCache()
        val landscapeInfo = viewItem.landscapeInfo ?: return
        val path = viewItem.thumbnailUrl
        if (path == null) return
        if (tasks.containsKey(path)) return
        val filePath = viewItem.thumbnailUrl
        if (filePath == null) return
        val uri = if (landscapeInfo.localPath != null) "file://" + landscapeInfo.localPath else landscapeInfo.id
        val width = thumbnailSize.x.roundToInt()
        val height = thumbnailSize.y.roundToInt()
        val thumbPath = filePath.replace("file://", "")
        val task = ThumbnailTask(Uri.parse(uri), width, height, landscapeInfo, thumbPath)
        val signal = task.onFinishSignal
        // Runs once when the task ends and forgets the task even if no file was made. Only a
        // produced file on a live loader is recorded and reported with the original position, so
        // the caller can reload that row.
        signal.addOnceListener(toListener {
            tasks.remove(path)
            val thumbFile = task.file
            if (thumbFile != null) {
                Logger.i(TAG, "onThumbFileReady: $thumbFile")
                if (!disposed) {
                    requestTags.add("file://" + thumbFile.absolutePath)
                    readyEvent.dispatch(ThumbnailReadyEvent(position, viewItem))
                }
            }
        })
        tasks[path] = task
        task.start()
    }

    /**
     * Stops this loader's signals and Picasso requests. With invalidateCache the recorded URIs are
     * dropped from Picasso's cache, but clearCache does this only while a dispose timer is
     * pending.
     */
    fun dispose(invalidateCache: Boolean) {
        MiscHelper.flushCache()
        disposed = true
        readyEvent.removeAll()
        changeSignal.removeAll()
        cancelRequests()
        if (invalidateCache) {
            clearCache(picasso, requestTags)
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    val picasso: Picasso
        get() = Picasso.get()

    /**
     * The path is recorded once before routing. Content URLs and local landscapes load directly;
     * remote landscapes load nothing while FeatureFlags.isRemoteBlocked() is true; every other
     * item loads as an asset path. checkNotNull throws if a present landscapeInfo has no id.
     */
    protected fun loadThumbnail(position: Int, viewItem: LandscapeViewItem, loader: ImageLoadListener) {
        MiscHelper.flushCache()
        val path = viewItem.thumbnailUrl ?: return
        if (!requestTags.contains(path)) {
            requestTags.add(path)
        }
        if (LandscapeInfo.isContentUrl(viewItem.landscapeId)) {
            loadContentThumbnail(position, viewItem, loader)
            return
        }
        val info = viewItem.landscapeInfo
        if (info != null && LandscapeInfo.isLocal(checkNotNull(info.id))) {
            loadContentThumbnail(position, viewItem, loader)
            return
        }
        if (FeatureFlags.isRemoteBlocked()) {
            if (LandscapeInfo.isRemote(viewItem.landscapeId)) {
                return
            }
        }
        loadAssetThumbnail(path, loader)
    }


    /**
     * The timer invalidates the recorded thumbnails after 10 minutes, or 10 seconds with
     * Config.debugMode. Its listener holds picasso and requestTags, so it still works after this
     * loader is disposed.
     */
    fun startDisposeTimer() {
        Logger.i(TAG, "startDisposeTimer: ...")
        MiscHelper.flushCache()
        val timer = DelayTimer(
            (if (Config.debugMode) TimeUnit.SECONDS else TimeUnit.MINUTES).toMillis(
                10
            ),
            1
        )
        timer.changeEvent.addListener(DisposeTimerListener(picasso, requestTags))
        timer.start()
        disposeTimer = timer
    }

    fun setCustomTransform(value: Transformation?) {
        customTransform = value
    }

    class ThumbnailReadyEvent(@JvmField var index: Int, @JvmField var viewItem: LandscapeViewItem) :
        Event(Event.create())

    protected class DisposeTimerListener(private val picasso: Picasso, private val items: MutableList<String>) : EventListener<Event> {
        override fun onEvent(event: Event?) {
            clearCache(picasso, items)
        }
    }

    companion object {
        private const val TAG = "LandscapeThumbnailLoader"

        private var disposeTimer: DelayTimer? = null

        /**
         * Acts only while disposeTimer is set. It stops and clears the timer first, so repeated
         * calls do nothing until a new timer starts, and then invalidates each recorded URI in
         * Picasso.
         */
        private fun clearCache(picasso: Picasso, items: MutableList<String>) {
            Logger.i(TAG, "clearCache: items ${items.size}")
            val timer = disposeTimer
            if (timer != null) {
                timer.stop()
                disposeTimer = null
                if (items.isNotEmpty()) {
                    CollectionUtils.forEachItem(items, InvalidateUriTask(picasso))
                }
                Logger.i(TAG, "clearCache: finished")
            }
        }

        private class InvalidateUriTask(private val picasso: Picasso) : CollectionUtils.Task2<String>() {
            override fun run() {
                picasso.invalidate(Uri.parse(current()))
            }
        }
    }
}
