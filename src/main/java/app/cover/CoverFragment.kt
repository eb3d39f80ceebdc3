/*
 * Shows a landscape cover in two stacked image views. A thumbnail is loaded through Picasso into a
 * held Target, and a full cover comes either from Picasso's offline cache or from a
 * LandscapeCoverImageLoader. The shared CoverViewModel drives loading by calling the callbacks
 * that onCreate installs, and they report back through its isLoading and isCoverReady values. Both
 * bitmaps get the same centre-crop matrix, aligned to the bottom edge for native landscapes.
 * onCreate must run before bindViews, and onDestroy cancels every pending load.
 */
package app.cover

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import app.core2.writeLog
import coroutine.AppCoroutines as CoroutineUtils
import app.dialog.toBitmap
import app.display.ViewFadeHelper
import app.landscape.info.CoverViewModel
import app.organizer.LandscapeViewItem
import platform.Platform
import yo.app.R
import app.util2.PropertyBag
import app.util4.toMap
import app.view.setVisible
import coverimage.LandscapeCoverImageLoader
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.toListener
import yo.lib.mp.model.landscape.LandscapeInfo

class CoverFragment : Fragment() {
    private lateinit var viewModel: CoverViewModel
    private var coverHeight = 0
    private var inset = 0


    /**
     * Notifies the view model once isCoverReady turns true; checkNotNull throws if the event
     * carries null.
     */
    private val loadingListener: EventListener<Boolean> = toListener { value: Boolean? ->
        if (checkNotNull(value)) {
            viewModel.onCoverLoaded()
        }
    }


    private lateinit var landscapeThumbnailCover: ImageView

    private lateinit var landscapeCover: ImageView

    private var currentBitmap: Bitmap? = null

    private var loadJob: Job? = null

    /**
     * Kept as a field so the same instance can be passed to cancelRequest; each callback clears
     * the loading flag, and only a non-null bitmap reaches the thumbnail view.
     */
    private val picassoTarget = object : Target {

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        }

        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom) {
            viewModel.setIsLoading(false)
            if (bitmap == null) return
            applyThumbnailBitmap(bitmap)
        }

        override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
            viewModel.setIsLoading(false)
        }
    }

    private var checkNative = true

    private val coverLoader = LandscapeCoverImageLoader()

    companion object {
        // Stores the serialized item under "item"; bindViews later hands these arguments to the
        // view model as a PropertyBag.
        fun create(item: LandscapeViewItem): CoverFragment {
            val fragment = CoverFragment()
            val arguments = Bundle()
            arguments.putString("item", item.serialize())
            fragment.setArguments(arguments)
            return fragment
        }
    }

    /**
     * Scales by the larger of the width and height ratios so the image covers the full width and
     * the cover height minus inset, then shifts it to crop the overflow. Example: width 1080,
     * height 600 and a 1000x1000 bitmap give ratios 1.08 and 0.6, so 1.08; the scaled 1080x1080
     * image overflows by 0 horizontally and 480 vertically.
     */
    private fun applyCoverBitmap(bitmap: Bitmap) {
        writeLog("CoverFragment", "applyCoverImageWithTransformation")
        landscapeCover.setImageBitmap(bitmap)
        val activity = requireActivity()
        // Uses the display width from display metrics, as the thumbnail path does.
        val screenWidth = activity.resources.displayMetrics.widthPixels.toFloat()
        val adjustedScreenHeight = coverHeight - inset

        val widthScale = screenWidth / bitmap.width
        val heightScale = adjustedScreenHeight.toFloat() / bitmap.height

        val scale = if (heightScale > widthScale) heightScale else widthScale

        val matrix = Matrix()
        matrix.setScale(scale, scale)

        val x = scale * bitmap.width
        val y = scale * bitmap.height

        val xExtra = x - screenWidth
        val yExtra = y - adjustedScreenHeight

        // Centered horizontally; native landscapes are aligned to the bottom edge
        if (!checkNative) {
            matrix.postTranslate(xExtra / 2 * -1, yExtra / 2 * -1)
        } else {
            val isNative = LandscapeInfo.isNative(viewModel.landscapeItem.landscapeId)
            if (isNative) {
                // Shifting by the full overflow keeps the bottom edge: in the example above y
                // moves by -480 instead of the centred -240.
                matrix.postTranslate(xExtra / 2 * -1, yExtra * -1)
            } else {
                matrix.postTranslate(xExtra / 2 * -1, yExtra / 2 * -1)
            }
        }

        landscapeCover.scaleType = ImageView.ScaleType.MATRIX
        landscapeCover.imageMatrix = matrix
    }

    private fun applyThumbnailBitmap(bitmap: Bitmap) {
        writeLog("CoverFragment", "applyThumbnailBitmapWithTransformation")
        landscapeThumbnailCover.setImageBitmap(bitmap)
        val screenWidth = resources.displayMetrics.widthPixels.toFloat()
        val adjustedScreenHeight = coverHeight - inset

        val widthScale = screenWidth / bitmap.width
        val heightScale = adjustedScreenHeight.toFloat() / bitmap.height
        var resultScale = widthScale
        if (heightScale > resultScale) resultScale = heightScale

        val matrix = Matrix()
        matrix.setScale(resultScale, resultScale)

        val x = resultScale * bitmap.width
        val y = resultScale * bitmap.height

        val xExtra = x - screenWidth
        val yExtra = y - adjustedScreenHeight

        // Centered horizontally; native landscapes are aligned to the bottom edge
        if (!checkNative) {
            matrix.postTranslate(xExtra / 2 * -1, yExtra / 2 * -1)
        } else {
            val isNative = LandscapeInfo.isNative(viewModel.landscapeItem.landscapeId)
            if (isNative) {
                matrix.postTranslate(xExtra / 2 * -1, yExtra * -1)
            } else {
                matrix.postTranslate(xExtra / 2 * -1, yExtra / 2 * -1)
            }
        }

        landscapeThumbnailCover.scaleType = ImageView.ScaleType.MATRIX
        landscapeThumbnailCover.imageMatrix = matrix
    }

    // Loads the image from Picasso's cache only, without network access
    private suspend fun loadOfflineBitmap(cacheKey: String): Bitmap? {
        val uri = cacheKey.replace("assets://", "file:///android_asset/")

        // Runs on the IO dispatcher; doLoadCover treats a null result as a cache miss and falls
        // back to the cover loader.
        return withContext(Dispatchers.IO) {
            Picasso.get()
                .load(uri)
                .networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
                .toBitmap()
        }
    }


    /**
     * Records and fits the bitmap, then shows the cover view: with animate true it is made visible
     * directly, otherwise ViewFadeHelper shows it.
     */
    private fun revealCover(bitmap: Bitmap, animate: Boolean) {
        writeLog("CoverFragment", "revealCoverWithBitmap: $bitmap")
        currentBitmap = bitmap
        applyCoverBitmap(bitmap)
        if (animate) {
            landscapeCover.setVisible(true)
        } else {
            ViewFadeHelper(landscapeCover).showView()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        writeLog("CoverFragment", "onCreate")

        coverHeight = resources.getDimensionPixelSize(R.dimen.cover_height)

        // Scoped to the parent fragment, so the parent and this fragment share one view model
        // instance.
        viewModel = ViewModelProviders.of(requireParentFragment()).get(CoverViewModel::class.java)

        viewModel.nativeLandscapeThumbnailUriFactory = { "assets://landscape/cover/$it.jpg" }
        // Cancels any earlier thumbnail request on the shared target before starting a new one, so
        // only the latest uri reaches onBitmapLoaded.
        viewModel.onLoadCover = { uri ->
            val uri = uri.replace("assets://", "file:///android_asset/")
            Picasso.get().cancelRequest(picassoTarget)
            viewModel.isLoading.setValue(true)

            Picasso.get()
                .load(uri)
                .into(picassoTarget)
        }


        viewModel.onOpenUrl = { Platform.openUrl(it) }
        viewModel.onLoadThumbnail = { uri -> doLoadCover(uri) }
        // Ignores the request while the loader is busy, so a second photo load is not started
        // while one runs.
        viewModel.onLoadCoverForItem = onLoadCoverForItem@{ landscapeItem ->
            writeLog("CoverFragment", "onLoadCoverForItem:")
            if (coverLoader.loading.getValue()) {
                writeLog("CoverFragment", "onLoadCoverForItem: already loading")
                return@onLoadCoverForItem
            }
            coverLoader.loadPhoto(landscapeItem)
        }

        coverLoader.loading.onChange { e: Boolean? -> viewModel.setIsLoading(checkNotNull(e)) }

        coverLoader.bitmap.onChange { bitmap ->
            writeLog("CoverFragment", "on cover loaded ok=${bitmap != null}")
            viewModel.isLoading.setValue(false)

            // A null bitmap means the load gave no image, so the cover is marked not ready.
            if (bitmap == null) {
                viewModel.isCoverReady.setValue(false)
                return@onChange
            }

            // Stops any pending thumbnail request, whose callbacks would otherwise still change
            // the loading flag.
            Picasso.get().cancelRequest(picassoTarget)
            // No BitmapDrawable on the thumbnail view means no thumbnail has been shown yet, since
            // bindViews clears it and setImageBitmap installs one.
            val animate = landscapeThumbnailCover.drawable !is BitmapDrawable
            revealCover(bitmap, animate)
            viewModel.isCoverReady.setValue(true)
        }

    }

    /**
     * Tries Picasso's offline cache first and falls back to the cover loader on a miss; the job is
     * kept so onDestroy can cancel it.
     */
    private fun doLoadCover(cacheKey: String) {
        loadJob = lifecycleScope.launch(CoroutineUtils.baseContext.plus(Dispatchers.Main)) {
            val offlineBitmap = loadOfflineBitmap(cacheKey)
            if (offlineBitmap != null) {
                viewModel.isLoading.setValue(false)
                Picasso.get().cancelRequest(picassoTarget)
                revealCover(offlineBitmap, true)
                viewModel.isCoverReady.setValue(true)
            } else {
                // Same busy guard as onLoadCoverForItem; a loader result arrives through the
                // coverLoader.bitmap listener set in onCreate.
                if (coverLoader.loading.getValue()) {
                    writeLog("CoverFragment", "loadHighResCover: already loading")
                    return@launch
                }
                coverLoader.loadPhoto(viewModel.landscapeItem)
            }
        }
    }

    /**
     * Cancels the thumbnail request, the view model load, the loader and the cache job, and
     * detaches the ready listener before the fragment goes away.
     */
    override fun onDestroy() {
        writeLog("CoverFragment", "onDestroy")
        Picasso.get().cancelRequest(picassoTarget)
        viewModel.isCoverReady.removeListener(loadingListener)
        viewModel.cancelLoad()
        coverLoader.release()
        loadJob?.cancel()
        loadJob = null
        super.onDestroy()
    }


    /**
     * Must follow onCreate, since it uses the view model and coverHeight; the ready listener added
     * here is removed only in onDestroy.
     */
    fun bindViews(view: View) {
        viewModel.isCoverReady.addListener(loadingListener)
        landscapeThumbnailCover = view.findViewById(R.id.blurred_card)
        // Both views get the same full-width layout with a height of coverHeight minus inset, the
        // height the fitting matrices crop to.
        landscapeThumbnailCover.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, coverHeight - inset)

        landscapeCover = view.findViewById(R.id.card)
        landscapeCover.layoutParams = landscapeThumbnailCover.layoutParams

        landscapeCover.setVisible(false)
        // Clearing the thumbnail leaves no BitmapDrawable, which the loader callback checks to
        // choose how to reveal the cover.
        landscapeThumbnailCover.setImageDrawable(null)

        val bundle = requireArguments()
        val propBag = PropertyBag(bundle.toMap())
        viewModel.onViewCreated(propBag)

    }
}
