/*
 * Loads a landscape thumbnail as a Bitmap and publishes it through bitmapValue instead of drawing
 * it into a view. load hands the inherited loadThumbnail a listener whose load hook sends the
 * Picasso request into a Target. If that load fails, a local or content-url landscape gets an
 * archive thumbnail through createArchiveThumbnail, and a second Picasso load starts when
 * readyEvent fires. currentTarget holds a strong reference to the active Target, because Picasso
 * keeps Targets only weakly.
 */
package app.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import app.event.LiveValue
import log.Logger
import app.organizer.LandscapeViewItem
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import rs.lib.mp.event.toListener
import yo.lib.mp.model.landscape.LandscapeInfo

class BitmapThumbnailLoader(context: Context): LandscapeThumbnailLoader(context) {

    init {
        setTransformEnabled(false)
    }

    val bitmapValue = LiveValue<Bitmap?>(null)
    private var currentTarget: Target? = null
    private var localThumbnailItem: LandscapeViewItem? = null

    fun load(item: LandscapeViewItem) {
        Logger.info("BitmapThumbnailLoader", "load: ${item.title}")

        loadThumbnail(0, item, object : ImageLoadListener {
            override fun onProgress(value: Int) {
            }

            override fun onFinish() {
            }

            // The Picasso Callback is ignored here because the result arrives through the Target.
            override fun load(request: RequestCreator, callback: Callback) {
                startPicassoLoad(request, item)
            }
        })
    }

    private fun startPicassoLoad(creator: RequestCreator, item: LandscapeViewItem) {
        val target = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                bitmapValue.setValue(bitmap)
            }

            // Falls back to building the thumbnail from the local landscape file
            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                loadLocalThumbnail(item)
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }
        }
        // Stored before into() so the Target is still reachable when Picasso calls back.
        currentTarget = target
        creator.into(target)
    }

    private fun loadLocalThumbnail(item: LandscapeViewItem) {
        // Observers see null while the local thumbnail is being built, and it stays null if the
        // landscape is neither local nor a content url.
        bitmapValue.setValue(null)
        val landscapeInfo = item.landscapeInfo
        if (landscapeInfo != null) {
            val id = landscapeInfo.id ?: throw IllegalStateException("Required value was null.")
            if (LandscapeInfo.isLocal(id) || LandscapeInfo.isContentUrl(id)) {
                localThumbnailItem = item
                // The identity check skips a ready event that arrives after another item has
                // started a local load, so a stale item never overwrites the bitmap.
                readyEvent.add(toListener { if (localThumbnailItem === item) loadWithPicasso(item) })
                createArchiveThumbnail(0, item)
            }
        }
    }

    private fun loadWithPicasso(item: LandscapeViewItem) {
        loadThumbnail(0, item, object : ImageLoadListener {
            override fun onProgress(value: Int) {
            }

            override fun onFinish() {
            }

            override fun load(request: RequestCreator, callback: Callback) {
                val target = LoadTarget(this@BitmapThumbnailLoader)
                request.into(target)
                // Replaces the failed Target, keeping the retry's Target referenced until its
                // callback runs.
                setCurrentTarget(target)
            }
        })
    }

    fun setCurrentTarget(target: Target?) {
        currentTarget = target
    }

    fun clearBitmap() {
        bitmapValue.clear()
    }

    /**
     * Publishes only successful loads; on failure bitmapValue keeps the null set in
     * loadLocalThumbnail.
     */
    class LoadTarget(private val loader: BitmapThumbnailLoader): Target {
        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            loader.bitmapValue.setValue(bitmap)
        }

        override fun onBitmapFailed(e: java.lang.Exception?, errorDrawable: android.graphics.drawable.Drawable?) {
        }

        override fun onPrepareLoad(placeHolderDrawable: android.graphics.drawable.Drawable?) {
        }
    }
}
