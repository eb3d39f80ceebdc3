/*
 * Hosts an OpenGL landscape scene behind a processed photo and drives one of four editing modes:
 * preview, horizon level, crop and blur. onViewCreated calls initViews, which builds the GL view
 * and starts a composite load task holding a preload step and a bitmap step. When the GL surface
 * is created, a Location and then a MomentModel are built, and that completes the preload step.
 * When the whole composite finishes, onGlPreloadFinish attaches a LandscapeHost to the stage on
 * the GL thread. Separately, onPhotoDataLoaded composes the preview bitmap and calls
 * onPreviewReady, which completes the bitmap step. The flags disposed, hostReady, stageLoaded and
 * horizonLoading decide when progress is hidden and when gestures and horizon updates take effect.
 */
package app.eraser

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import app.util3.BlurHelper
import app.core2.Analytics
import app.core2.Config
import app.core2.logInfo
import app.core.AppHost
import app.display.ViewFadeHelper
import core.AppHolder
import platform.FeatureFlags
import app.horizon.HorizonLevelLoader
import log.Logger
import app.widget.style.EditorType
import landscape.LandscapeContext
import transform.PhotoTransform
import app.scenes.AppLandscapeContext
import app.obrorio.ObroRioView
import app.sound.AudioSoundManager
import i18n.Strings
import app.texture.AssetHub
import app.eventloop.EventLoopThread
import app.time.DateTimeUtil
import app.view.InsetsHelper
import ui.ViewUtils
import photo.PhotoData
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.ActionTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.app.R
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeHost
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.valdero.ui.view.PreviewPhotoView

/**
 * Subclasses supply the log tag, applyLandscape and onEditEnd. initViews and onViewCreated branch
 * on mode, so mode has to hold its final value before the view is created.
 */
abstract class ValdeRoPreviewFragment protected constructor(logTag: String) : ValdeRoBaseFragment(logTag), PreviewPhotoView.HorizonLevelListener {
    /**
     * Each mode selects its own guide section, toolbar title, button wiring and the work that
     * onPhotoDataLoaded does.
     */
    enum class PreviewMode {
        MODE_PREVIEW,
        MODE_HORIZON_LEVEL,
        MODE_CROP,
        MODE_BLUR
    }

    /**
     * Starts as MODE_PREVIEW unless a subclass or caller assigns another mode before the view is
     * set up.
     */
    var mode: PreviewMode = PreviewMode.MODE_PREVIEW

    /**
     * Holds the radius and scale that are handed to BlurHelper.blurScaled. The radius comes from
     * the manifest's maskBlurRadius as radius*24+1, so a manifest value of 0.5 gives 13.
     */
    class BlurParams(
        var radius: Float,
        var scale: Float
    )

    /**
     * Composite of the preload step, the bitmap step and the location-select step added later. Its
     * finish callback is loadFinishCallback.
     */
    private var loadTasks: CompositeTask? = null
    /**
     * Marked done from initMomentModel once the moment model exists.
     */
    private var preloadTask: ActionTask? = null
    /**
     * Marked done in onPreviewReady if it has not already finished.
     */
    private var bitmapLoadTask: ActionTask? = null
    /**
     * Non-null only while a HorizonLevelLoader is running. loadHorizonLevel checks that it is
     * null, and onDestroyView cancels it.
     */
    private var horizonLevelTask: Task? = null
    /**
     * Set in onDestroyView and cleared in onCreateView. The surface and load-finish callbacks
     * return early while it is true.
     */
    private var disposed = false
    private lateinit var splash: View
    private var container: View? = null
    private lateinit var glView: ObroRioView
    /**
     * Becomes true only at the end of setupLandscapeContext. It gates scroll gestures and the
     * hiding of progress and the splash.
     */
    private var hostReady = false
    private lateinit var previewView: PreviewPhotoView
    private var previewBitmap: Bitmap? = null
    private var gestureDetector: GestureDetector? = null
    /**
     * Pixels of horizontal drag per hour of scene time, computed as width / 24. A 1200 px wide
     * bitmap gives 50 px per hour.
     */
    private var scrollStep = 0f
    /**
     * Starts at -1 and is normalized into the range [0, 24) by the first scroll.
     */
    private var scrollOffset = -1f
    /**
     * Read by updateSkyHorizon, which pushes horizon changes into the scene only after the
     * landscape host has been attached.
     */
    private var stageLoaded = false
    private lateinit var location: Location
    private lateinit var momentModel: MomentModel
    private lateinit var landscapeContext: LandscapeContext
    protected lateinit var landscapeHost: LandscapeHost
    /**
     * A value of 0 means no menu has been chosen yet, and onCreateOptionsMenu then falls back to
     * the crop controller's menu or to an empty menu.
     */
    private var menuResId = 0
    /**
     * Reused buffer that updateGuideSection passes to getLocationInWindow.
     */
    private val windowLocation = IntArray(2)

    // Blur mode for landscape.
    private var maskProcessor: BlurHelper? = null
    /**
     * Remains null when the manifest's maskBlurRadius is NaN, and composePreview then uses the
     * mask without blurring.
     */
    private var blurParams: BlurParams? = null

    // Crop mode for landscape
    private var cropController: PanAndCropController? = null
    private var cropButton: Button? = null
    /**
     * Set by acceptChanges. hideProgressAfterUpdate uses it in crop mode to choose between
     * completing the flow and returning to the editor.
     */
    private var cropDone = false

    // Horizon level mode
    private var horizonEdited = false
    /**
     * Set before loadHorizonLevel starts and cleared in the loader's finish handler. While it is
     * true, onGlPreloadFinish does not hide progress in horizon mode.
     */
    private var horizonLoading = false // True while the horizon level is loading.
    /**
     * Reused buffer for mapping a point from photo coordinates to view coordinates in
     * getHorizonPosition.
     */
    private val touchPoint = FloatArray(2)

    /**
     * Only stores the bitmap, without showing it. In preview mode, initViews passes it to
     * onPreviewReady. After that, recycle and onPreviewReady may recycle it.
     */
    fun setPreviewBitmap(bitmap: Bitmap?) {
        previewBitmap = bitmap
    }

    /**
     * Returns false when no detector exists, which is the case in crop and horizon modes, so
     * touches are not consumed there.
     */
    private fun handleTouch(view: View, e: MotionEvent): Boolean = gestureDetector?.onTouchEvent(e) ?: false

    private val touchListener = View.OnTouchListener { view, event -> handleTouch(view, event) }

    /**
     * Looked up again on every access. requireView throws if this is read while there is no view.
     */
    private val cropContainer: ViewGroup
        get() {
            val c = requireView().findViewById<View>(R.id.crop_view_container)
            return c as ViewGroup
        }

    /**
     * Registered on previewView only in horizon mode, so the guide section is placed again after
     * every layout change.
     */
    private val layoutChangeListener: (
        View,
        Int,
        Int,
        Int,
        Int,
        Int,
        Int,
        Int,
        Int
    ) -> Unit = { v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
        if (mode == PreviewMode.MODE_HORIZON_LEVEL) {
            updateGuideSection()
        }
    }

    /**
     * Runs when the GL surface is created. It builds the Location here and posts initMomentModel
     * to the main thread, which in turn finishes the preload step.
     */
    private val surfaceListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            Logger.info(logTag, "onEvent: onSurfaceCreated")
            if (disposed) return
            location = Location(resolveLocationManager(), "valdeRoPreview")
            AppHolder.getInstance().mainThreadController.invokeLater { initMomentModel() }
        }
    }

    /**
     * May run on any thread, so it posts onGlPreloadFinish to the GL renderer thread where stage
     * objects are touched.
     */
    private val loadFinishCallback = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            if (disposed) return
            glView.renderer.threadController.post { onGlPreloadFinish() }
        }
    }

    /**
     * Keeps the landscape host's bounds in step with the stage whenever the stage is resized.
     */
    private val landscapeResizeListener: (Any?) -> Unit = { updateGlBounds() }

    /**
     * Created only in preview and blur modes. A horizontal drag moves the scene's local time by
     * whole or fractional hours.
     */
    private val gestureListener: GestureDetector.OnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (!hostReady) return true
            hideHint()
            // A drag to the left gives a positive distanceX and so moves time backwards. With
            // scrollStep 50, a distanceX of -100 px adds 2 hours.
            val offsetIncrement = -distanceX / scrollStep
            val offset = scrollOffset + offsetIncrement
            // Keep the offset within one day of hours.
            scrollOffset = (offset % 24 + 24) % 24
            // The moment is changed on the landscape host thread. The offset is added to the
            // current local time, not to the previously scrolled time, so 22.5 hours always means
            // now + 81,000,000 ms.
            landscapeHost.threadController.post {
                val moment = momentModel.moment
                moment.setLocalTime(moment.getCurrentLocalTime() + (scrollOffset * 3600000L).toLong())
                moment.apply()
            }
            return true
        }

        // Returning true for the down event lets handleTouch consume it, so the container keeps
        // receiving the rest of the gesture.
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }
    }

    /**
     * Runs on the GL thread. The condition groups as preview || crop || (bitmap present &&
     * !horizonLoading). In other cases progress stays visible until onPreviewReady or the horizon
     * loader hides it once hostReady is true.
     */
    private fun onGlPreloadFinish() {
        Logger.info(logTag, "glOnPreloadFinish")
        setupLandscapeContext()
        if (mode == PreviewMode.MODE_PREVIEW || mode == PreviewMode.MODE_CROP || previewBitmap != null && !horizonLoading) {
            AppHolder.getInstance().mainThreadController.post {
                hideProgress()
                // A missing preview bitmap outside crop mode means there is nothing to show, so
                // the view model exits unless the fragment has been detached.
                if (previewBitmap == null && mode != PreviewMode.MODE_CROP) {
                    if (isDetached) return@post
                    viewModel.exit()
                    return@post
                }
                hideSplashIfLoaded()
            }
        }
    }

    /**
     * Runs once photo data is available and prepares the mode-specific content. It then refreshes
     * the options menu and calls onEditEnd. Horizon mode needs a mask bitmap, and the photo bitmap
     * and landscape info are required in every mode.
     */
    override fun onPhotoDataLoaded(photoData: PhotoData) {
        super.onPhotoDataLoaded(photoData)
        Logger.info(logTag, "onPhotoDataLoaded")
        val landscapeInfo = photoData.landscapeInfo ?: throw IllegalStateException("Required value was null.")
        val maskBlurRadius = landscapeInfo.defaultView.manifest.maskBlurRadius
        val photoBitmap = photoData.photoBitmap ?: throw IllegalStateException("Required value was null.")
        // A NaN radius leaves blurParams unchanged. For example, 0.25 produces a BlurParams with
        // radius 7.
        if (!java.lang.Float.isNaN(maskBlurRadius)) {
            blurParams = BlurParams(maskBlurRadius * 24f + 1f, landscapeInfo.defaultView.manifest.maskBlurScale)
        }

        if (mode == PreviewMode.MODE_HORIZON_LEVEL) {
            val maskBitmap = photoData.maskBitmap ?: throw IllegalStateException("Required value was null.")
            onPreviewReady(composePreview(photoBitmap, maskBitmap, blurParams))
            showPermanentHint(guideSection, Strings.get("Set horizon level"))
            updateGuideSection()
            updateMaxHorizonThreshold()
            // Removing the listener before adding it keeps a repeated load from registering it
            // twice.
            previewView.removeOnLayoutChangeListener(layoutChangeListener)
            previewView.addOnLayoutChangeListener(layoutChangeListener)
        } else if (mode == PreviewMode.MODE_BLUR) {
            // Prepare blur buttons.
            if (photoData.hasSource()) {
                cropButton?.text = Strings.get("Next")
                menuResId = R.menu.sky_eraser_forward
            } else {
                cropButton?.text = Strings.accept()
                menuResId = R.menu.sky_eraser_accept
            }
        } else if (mode == PreviewMode.MODE_PREVIEW && isRestoredFromState) {
            val photo = photoData.photoBitmap
            val mask = photoData.maskBitmap
            if (previewBitmap == null && photo != null && mask != null) {
                val rotation = LandscapeRotation.getRotation(landscapeInfo)
                onPreviewReady(PhotoTransform.transform(rotation, photo, mask))
            }
        } else if (mode == PreviewMode.MODE_CROP) {
            // Content is built when there is no preview bitmap yet but both bitmaps exist, or when
            // the sky is not wanted and a photo exists.
            val crop = previewBitmap == null && photoData.photoBitmap != null && photoData.maskBitmap != null
            val wantSky = landscapeInfo.manifest.defaultView.wantSky
            if (!wantSky && photoData.photoBitmap != null || crop) {
                // The GL scene is hidden when the landscape does not want a sky, so only the photo
                // is cropped.
                glView.visibility = if (!wantSky) View.INVISIBLE else View.VISIBLE
                scrollStep = cropContainer.width / 24f
                // Passing null keeps the current previewBitmap but still finishes the bitmap step
                // and wires up the next button.
                onPreviewReady(null)
                var imageBitmap = photoData.photoBitmap
                val maskBitmap = photoData.maskBitmap
                if (maskBitmap != null) {
                    // In crop mode, composePreview applies rotation 0, so the crop controller
                    // receives the unrotated composite.
                    imageBitmap = composePreview(photoBitmap, maskBitmap, blurParams)
                }
                val controller = cropController
                if (controller != null) {
                    controller.onPhotoLoaded(photoData, imageBitmap)
                    controller.setFrameVisible(true)
                    controller.setEditable(true)
                }
                cropButton?.text = Strings.accept()
                previewView.setInCropMode(true)
            }
        }
        // Rebuilds the options menu so that the menuResId chosen above takes effect.
        activity?.invalidateOptionsMenu()
        onEditEnd()
    }

    /**
     * Called at the end of [onPhotoDataLoaded]; descendants may override it.
     */
    protected open fun onEditEnd() {}

    protected open fun applyLandscape() {}

    /**
     * Frees the preview and crop photos. Nulling previewBitmap keeps a later onPreviewReady from
     * recycling the same bitmap a second time.
     */
    override fun recycle() {
        previewBitmap?.recycle()
        previewBitmap = null
        previewView.clearPhoto()
        cropController?.recyclePhoto()
        cropController = null
    }

    /**
     * Needs maskProcessor, which is created in onViewCreated, so it only works after the view
     * exists. It blurs the mask if blur is given, applies the mode's rotation and returns a new
     * bitmap owned by the caller. If blurScaled returns null, the unblurred mask is used instead.
     */
    protected fun composePreview(photo: Bitmap, mask: Bitmap, blur: BlurParams?): Bitmap {
        val helper = maskProcessor ?: throw IllegalStateException("Required value was null.")
        var compositeMask: Bitmap? = null
        if (blur != null) {
            compositeMask = helper.blurScaled(mask, blur.radius, blur.scale)
        }
        if (compositeMask == null) {
            compositeMask = mask
        }
        val rotation = if (mode == PreviewMode.MODE_CROP) 0 else LandscapeRotation.getRotation(landscapeInfo)
        val result = PhotoTransform.transform(rotation, photo, compositeMask)
        // Only the intermediate blurred mask is recycled. The caller's mask is left intact.
        if (compositeMask != mask) {
            compositeMask.recycle()
        }
        return result
    }

    /**
     * Sizes the GL view to the content view. When the photo, as mapped into the preview, is
     * narrower than the preview view, the GL view shrinks to the photo rect and is centered. For
     * example, a 1080 px wide view and a 720 px wide photo give translationX 180.
     */
    private fun updatePreviewLayout() {
        // A width of 0 means the view has not been laid out yet, so the mapping would be
        // meaningless.
        if (previewView.width == 0) return
        val bitmap = previewView.getPhoto() ?: return
        val photoRect = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        previewView.getPhotoToView().mapRect(photoRect)
        val layoutParams: ViewGroup.LayoutParams = glView.layoutParams
        val contentView = view ?: return
        val mainContent = contentView.findViewById<View>(R.id.main_content) as ViewGroup
        mainContent.setBackgroundColor(Color.BLACK)
        layoutParams.height = contentView.height
        layoutParams.width = contentView.width
        glView.translationY = 0f
        glView.translationX = 0f
        val previewLayout = previewView.layoutParams
        if (previewLayout is ViewGroup.MarginLayoutParams && layoutParams is ViewGroup.MarginLayoutParams) {
            // Make sure GL view have the same horizontal margins as PreviewPhotoView.
            layoutParams.leftMargin = previewLayout.leftMargin
            layoutParams.rightMargin = previewLayout.rightMargin
        }
        if (photoRect.width() < previewView.width) {
            layoutParams.height = photoRect.height().toInt()
            layoutParams.width = photoRect.width().toInt()
            glView.translationX = (previewView.width - photoRect.width().toInt()) / 2f
            glView.translationY = 0f
        }
        glView.layoutParams = layoutParams
        // The photo rect has moved, so the horizon in the scene, the guide placement and the thumb
        // limit are all recomputed.
        if (mode == PreviewMode.MODE_HORIZON_LEVEL) {
            updateSkyHorizon()
            updateGuideSection()
            updateMaxHorizonThreshold()
        }
    }

    /**
     * Runs on the GL thread after the composite finishes, which means momentModel already exists
     * because preload completes only after initMomentModel. stageLoaded is set before the horizon
     * is scheduled, and hostReady is set last, so gestures and progress hiding wait for a fully
     * attached host.
     */
    private fun setupLandscapeContext() {
        val stage = glView.renderer.stage ?: throw IllegalStateException("Required value was null.")
        val renderer = glView.renderer
        val soundManager = AudioSoundManager(requireContext(), "sound")
        landscapeContext = AppLandscapeContext(renderer, momentModel, soundManager)
        landscapeHost = LandscapeHost(landscapeContext)
        logInfo("PreviewFragment, landscapeHost=$landscapeHost")
        stage.addChild(landscapeHost)
        updateGlBounds()
        stage.sizeEvents.add(landscapeResizeListener)
        stageLoaded = true
        if (mode == PreviewMode.MODE_PREVIEW) {
            showSwipeHint()
        }
        scheduleHorizonUpdate()
        hostReady = true
    }

    /**
     * Posted to the main thread because the caller runs on the GL thread.
     */
    private fun showSwipeHint() {
        AppHolder.getInstance().mainThreadController.invokeLater {
            showPermanentHint(guideSection, Strings.get("Swipe the screen to see weather changes over time"))
        }
    }

    private fun updateGlBounds() {
        val stage = glView.renderer.stage
        // A stage width of 0 means the stage has not been sized yet, so the bounds update is
        // skipped and left to the resize listener.
        if (stage.width != 0) {
            landscapeHost.setBounds(0f, 0f, stage.width.toFloat(), stage.height.toFloat())
        }
    }

    /**
     * Places the guide section a margin above the bottom container, or above the content section's
     * bottom when the button is hidden. It is then lifted above the thumb if the two would
     * overlap. For example, a bottom top of 1600, margin 32 and height 100 give 1468. A thumb at
     * 1450 with size 60 reaches 1480, so the section moves to 1288.
     */
    private fun updateGuideSection() {
        val main = requireView()
        val bottomContainer = main.findViewById<View>(R.id.bottom_container) ?: return
        bottomContainer.getLocationInWindow(windowLocation)
        val button = bottomContainer.findViewById<View>(R.id.button)
        // measure(0, 0) uses an unspecified size spec, which yields the natural height even before
        // layout.
        guideSection.measure(0, 0)
        val guideSectionHeight = guideSection.measuredHeight
        val buttonMargin = resources.getDimensionPixelSize(R.dimen.base_content_margin)
        guideSection.translationY = bottomContainer.top - buttonMargin - guideSectionHeight.toFloat()
        val buttonVisible = ViewUtils.isVisible(button)
        if (!buttonVisible) {
            val view = main.findViewById<View>(R.id.content_section)
            guideSection.translationY = view.height - buttonMargin - guideSectionHeight.toFloat()
        }
        if (previewView.getThumbVerticalPosition() + previewView.getThumbSize() / 2 >= guideSection.translationY) {
            guideSection.translationY = previewView.getThumbVerticalPosition() - previewView.getThumbSize() / 2 - buttonMargin - guideSectionHeight.toFloat()
        }
    }

    /**
     * Keeps the horizon thumb at least one content margin below the top of the displayed photo.
     */
    private fun updateMaxHorizonThreshold() {
        val buttonMargin = resources.getDimensionPixelSize(R.dimen.base_content_margin)
        val rect = previewView.getPhotoRect()
        previewView.setMaxHorizonThreshold(rect.top.toInt() + buttonMargin)
    }

    /**
     * Converts the horizon's view position into an offset inside the GL view. It gives up when the
     * offset is negative, which includes the -1 returned for crop and blur. The scene change runs
     * on the landscape host thread and is posted there when called from another thread.
     */
    private fun scheduleHorizonUpdate() {
        val thumbTop = getHorizonPosition()
        val verticalOffset = thumbTop - glView.translationY.toInt()
        if (verticalOffset < 0) return

        val landscape = landscapeHost.getLandscape()
        if (!landscapeHost.threadController.isCurrentThread()) {
            landscapeHost.threadController.post { applyHorizonLevel(landscape, verticalOffset) }
        } else {
            applyHorizonLevel(landscape, verticalOffset)
        }
    }

    /**
     * Called by previewView when the user drags the horizon. save decides whether the manifest
     * change is applied right away.
     */
    override fun onHorizonLevelChanged(level: Float, save: Boolean) {
        saveHorizonLevel(save)
        updateSkyHorizon()
        updateGuideSection()
    }

    /**
     * In preview mode, the horizonLevel argument is in photo pixels and defaults to the bitmap
     * height. It is mapped into view coordinates through the preview's matrix, and a preview
     * bitmap must exist. Horizon mode uses the thumb position directly.
     */
    private fun getHorizonPosition(): Int {
        val index: Float
        if (mode == PreviewMode.MODE_PREVIEW) {
            touchPoint[0] = 0f
            val arguments = requireArguments()
            val bitmap = previewBitmap ?: throw IllegalStateException("Required value was null.")
            touchPoint[1] = arguments.getInt("horizonLevel", bitmap.height).toFloat()
            previewView.getPhotoToView().mapPoints(touchPoint)
            index = touchPoint[1]
        } else if (mode == PreviewMode.MODE_HORIZON_LEVEL) {
            index = previewView.getThumbVerticalPosition()
        } else {
            return -1
        }
        return index.toInt()
    }

    /**
     * Crop and preview use preview_guide_section. Horizon level and blur use guide_section.
     */
    private val guideSection: ViewGroup
        get() {
            val main = requireView()
            var guideResId = 0
            when (mode) {
                PreviewMode.MODE_CROP -> {
                    guideResId = R.id.preview_guide_section
                }
                PreviewMode.MODE_HORIZON_LEVEL -> {
                    guideResId = R.id.guide_section
                }
                PreviewMode.MODE_PREVIEW -> {
                    guideResId = R.id.preview_guide_section
                }
                else -> {
                    guideResId = R.id.guide_section
                }
            }
            return main.findViewById<View>(guideResId) as ViewGroup
        }

    override fun getToolbarTitle(): String {
        return when (mode) {
            PreviewMode.MODE_HORIZON_LEVEL -> Strings.get("Horizon Level")
            PreviewMode.MODE_CROP -> Strings.get("Pan and Crop")
            PreviewMode.MODE_BLUR -> {
                if (photoData.hasSource()) Strings.get("Sky edge") else Strings.get("Edit Landscape")
            }
            else -> Strings.get("Preview")
        }
    }

    /**
     * Checks run in order: the superclass, then blur saving, then crop saving, then a changed
     * horizon on a photo without a source. In crop mode, orientation is stored before
     * isLandscapeUpdated is asked. Returning false leaves the back press to the default handling.
     */
    override fun handleBack(): Boolean {
        if (super.handleBack()) return true
        val photoData = photoData
        if (mode == PreviewMode.MODE_BLUR && shouldSaveOnExit() && isLandscapeUpdated()) {
            applyLandscape()
            finishScreen(true)
            return true
        }
        if (mode == PreviewMode.MODE_CROP && shouldSaveOnExit()) {
            cropController?.storeOrientationParams()
            if (isLandscapeUpdated()) {
                applyLandscape()
                finishScreen(true)
                return true
            }
        }
        if (photoData != null && !photoData.hasSource()) {
            if (previewView.isHorizonLevelChanged() && shouldSaveOnExit()) {
                horizonEdited = true
                finishScreen(true)
                return true
            }
        }
        return false
    }

    /**
     * Writes into a copy of the manifest. In debug mode it throws if the copy does not stringify
     * the same as the original. The preview-space level is scaled back by sampleSize, so 300 at
     * sampleSize 4 is stored as 1200. The manifest is applied only when save is true.
     */
    private fun saveHorizonLevel(save: Boolean) {
        val photoData = photoData ?: return
        val manifest = landscapeInfo.manifest.copy()
        if (Config.debugMode && landscapeInfo.manifest.toString() != manifest.toString()) {
            throw IllegalStateException("manifests mismatch")
        }
        val viewDef = manifest.defaultView
        viewDef.horizonLevel = (previewView.getHorizonLevel() * photoData.sampleSize).toInt()
        landscapeInfo.manifest = manifest
        if (save) {
            landscapeInfo.apply()
        }
    }

    override fun isLandscapeUpdated(): Boolean {
        // In crop mode, only orientation changes count, and there are none when no crop controller
        // exists.
        return if (mode == PreviewMode.MODE_CROP) cropController?.hasOrientationChanges() ?: false else super.isLandscapeUpdated()
    }

    /**
     * In portrait with blur enabled, the bottom button is used. Otherwise the right button in the
     * blur container is shown and used. Either way, the chosen button gets the text and the click
     * handler.
     */
    private fun setupBlurButtons() {
        val showBlur = isPortrait && FeatureFlags.isBlurEnabled()
        val view = view ?: return
        val blurContainer = view.findViewById<View>(R.id.blur_container)
        val bottomButton = view.findViewById<View>(R.id.bottom_container).findViewById<View>(R.id.button)
        var rightButton = blurContainer.findViewById<Button>(R.id.right_button)
        ViewUtils.setVisible(bottomButton, showBlur)
        ViewUtils.setVisible(rightButton, !showBlur)
        if (showBlur) {
            rightButton = bottomButton as Button
        }
        rightButton.text = if (photoData.hasSource()) Strings.get("Next") else Strings.accept()
        rightButton.setOnClickListener { onBottomButtonClick() }
    }

    /**
     * Acts only in horizon mode. Both buttons are hidden first, so exactly one ends up visible.
     * This requires photoData with landscape info.
     */
    private fun setupNextButton() {
        if (mode == PreviewMode.MODE_HORIZON_LEVEL) {
            val orientation = resources.configuration.orientation
            val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
            val view = requireView()
            val rightButton = view.findViewById<View>(R.id.preview_container).findViewById<Button>(R.id.button)
            ViewUtils.setVisible(rightButton, false)
            val bottomButton = view.findViewById<View>(R.id.bottom_container).findViewById<Button>(R.id.button)
            ViewUtils.setVisible(bottomButton, false)
            // If we on landscape and has enough space let's show next button on the right
            val button = if (isLandscape && FeatureFlags.isBlurEnabled() && isButtonFitting) rightButton else bottomButton
            ViewUtils.setVisible(button, true)
            button.setOnClickListener {
                if (photoData != null) {
                    onBottomButtonClick()
                }
            }
            val landscapeInfo = photoData.landscapeInfo ?: throw IllegalStateException("Required value was null.")
            val viewDef = landscapeInfo.manifest.defaultView
            if (photoData.hasSource() && viewDef.wantSky) {
                button.text = Strings.get("Next")
                menuResId = R.menu.sky_eraser_forward
            } else {
                button.text = Strings.accept()
                menuResId = R.menu.sky_eraser_accept
            }
        }
    }

    /**
     * Returns if button is fitting on the screen at the right side for landscape mode
     */
    private val isButtonFitting: Boolean
        get() {
            val photo = previewView.getPhoto() ?: return false
            if (photo.height <= photo.width) return false
            val imgWidth = photo.width
            val imgHeight = photo.height
            val mainView = view ?: return false
            val contentView = mainView.findViewById<View>(R.id.content_section) ?: return false
            val buttonView = contentView.findViewById<View>(R.id.button) ?: return false
            buttonView.measure(0, 0)
            val buttonWidth = buttonView.measuredWidth
            // Margins of the button container.
            val marginsWidth = resources.getDimensionPixelSize(R.dimen.base_content_margin) * 2
            val scaledWidth = (contentView.height.toFloat() / imgHeight * imgWidth).toInt()
            val freeSpace = contentView.width - scaledWidth
            return freeSpace >= buttonWidth + marginsWidth
        }

    override fun hideProgressAfterUpdate() {
        if (mode == PreviewMode.MODE_CROP) {
            if (!shouldFinishOnExit() && !cropDone) {
                // check throws IllegalStateException when Config.crashReportingEnabled is true.
                check(!Config.crashReportingEnabled)
                // Going back to editor.
                viewModel.returnToEditor()
            } else {
                viewModel.complete()
            }
        } else {
            // A horizon edit made on a photo without a source returns to the editor. Otherwise the
            // flow completes.
            if (horizonEdited) {
                viewModel.returnToEditor()
            } else {
                viewModel.complete()
            }
        }
        super.hideProgressAfterUpdate()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Deferred until after layout, because isButtonFitting reads laid-out sizes.
        ViewUtils.runAfterLayout(previewView) { setupNextButton() }
        if (mode == PreviewMode.MODE_CROP) {
            cropController?.onConfigurationChanged(newConfig)
        } else if (mode == PreviewMode.MODE_BLUR) {
            setupBlurButtons()
        }
    }

    override fun requiresPhotoData(): Boolean {
        // Preview mode normally receives its bitmap through setPreviewBitmap, so it needs photo
        // data only when restored from saved state.
        return if (mode != PreviewMode.MODE_PREVIEW) super.requiresPhotoData() else isRestoredFromState
    }

    /**
     * Orientation is stored before isLandscapeUpdated is checked, so crop changes are detected.
     * cropDone is set before finishScreen, so hideProgressAfterUpdate completes the flow instead
     * of returning to the editor.
     */
    private fun acceptChanges() {
        cropController?.storeOrientationParams()
        if (isLandscapeUpdated()) {
            applyLandscape()
        }
        cropDone = true
        finishScreen(false)
    }

    /**
     * Applies any pending landscape change, then opens the editor step that matches the current
     * mode. Preview mode has no next step.
     */
    private fun goToNextStep() {
        if (isLandscapeUpdated()) {
            applyLandscape()
        }
        when (mode) {
            PreviewMode.MODE_CROP -> {
                cropController?.storeOrientationParams()
                viewModel.openStep(EditorType.CROP)
            }
            PreviewMode.MODE_BLUR -> viewModel.openStep(EditorType.OUTLINE)
            PreviewMode.MODE_HORIZON_LEVEL -> viewModel.openStep(EditorType.HORIZON_LEVEL)
            PreviewMode.MODE_PREVIEW -> {}
        }
    }

    /**
     * Crop mode always accepts. In other modes, a photo without a source or a landscape that does
     * not want a sky accepts, and the rest move on to the next step.
     */
    private fun onBottomButtonClick() {
        val photoData = photoData ?: return
        if (mode == PreviewMode.MODE_CROP) {
            acceptChanges()
            return
        }
        val landscapeInfo = photoData.landscapeInfo ?: throw IllegalStateException("Required value was null.")
        val viewDef = landscapeInfo.manifest.defaultView
        if (!photoData.hasSource() || !viewDef.wantSky) {
            acceptChanges()
        } else {
            goToNextStep()
        }
    }

    /**
     * With no photo data yet, the landscape counts as new.
     */
    override fun isNewLandscape(): Boolean {
        if (photoData != null) {
            val landscapeInfo = photoData.landscapeInfo ?: throw IllegalStateException("Required value was null.")
            return landscapeInfo.manifest.defaultView.wantSky
        }
        return true
    }

    /**
     * Shows a new preview bitmap, or keeps the current one when given null, and finishes the
     * bitmap load step. In horizon mode, the stored level is converted to preview pixels, so 1200
     * at sampleSize 4 becomes 300. When no level is stored, half the photo height is used, the
     * level is marked changed and the horizon loader starts.
     */
    fun onPreviewReady(bitmap: Bitmap?) {
        Logger.info(logTag, "onPreviewReady")
        // The old bitmap is recycled only when a different bitmap replaces it, so passing the
        // current bitmap again never recycles it.
        val previous: Bitmap? = if (previewBitmap != null && previewBitmap != bitmap) previewBitmap else null
        ViewUtils.runAfterLayout(previewView) {
            if (activity != null) {
                setupNextButton()
            }
        }
        previewView.previewChanged = { updatePreviewLayout() }
        if (bitmap != null) {
            previewBitmap = bitmap
            previewView.setPhoto(bitmap)
        }
        val current = previewBitmap
        if (current != null) {
            scrollStep = current.width / 24f
        }
        val task = bitmapLoadTask
        if (task != null && !task.isFinished()) {
            task.done()
        }
        // Recycled only after previewView has been given the new photo.
        if (previous != null) previous.recycle()
        if (mode == PreviewMode.MODE_HORIZON_LEVEL) {
            previewView.setHorizonLevelListener(this)
            val pd = photoData
            val viewDef = landscapeInfo.manifest.defaultView
            val levelSet = viewDef.isHorizonLevelSet
            var horizonLevel = viewDef.horizonLevel.toFloat() / pd.sampleSize
            if (!levelSet) {
                val photo = pd.photoBitmap ?: throw IllegalStateException("Required value was null.")
                horizonLevel = (photo.height / 2).toFloat()
                previewView.setHorizonLevelChanged(true)
            }
            previewView.setHorizonLevel(horizonLevel)
            if (!levelSet) {
                horizonLoading = true
                loadHorizonLevel()
            }
            // When the host is already attached, progress and the splash can go right away.
            // Otherwise onGlPreloadFinish or the loader's finish handler hides them.
            if (hostReady) {
                hideProgress()
                hideSplashIfLoaded()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * An explicit menuResId takes priority. Crop mode falls back to the controller's menu, and
     * every other mode gets an empty menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        val resId = menuResId
        if (resId > 0) {
            inflater.inflate(resId, menu)
        } else if (mode == PreviewMode.MODE_CROP) {
            val controller = cropController
            if (controller != null) {
                val id = controller.menuResId
                if (id > 0) inflater.inflate(id, menu)
            }
        } else {
            inflater.inflate(R.menu.sky_eraser_empty_menu, menu)
        }
    }

    private fun hideSplashIfLoaded() {
        // Skips the fade when the splash is already hidden.
        if (!ViewUtils.isVisible(splash)) {
            return
        }
        ViewFadeHelper.hideView(splash)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.preview_layout, container, false)
        // Reset here because a fragment can get a new view after onDestroyView marked it disposed.
        disposed = false
        return view
    }

    /**
     * Builds the GL view and the composite load task. The task's finish callback is set before
     * start, and the bitmap step is started before the preview bitmap can complete it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initViews(view: View) {
        // Cleared so that horizon updates wait until the new stage has a landscape host.
        stageLoaded = false
        splash = view.findViewById(R.id.splash)

        Logger.info(logTag, "init: mode=$mode")

        val appContext = context?.applicationContext
        val task = CompositeTask()
        glView = ObroRioView(appContext)
        glView.onSurfaceCreated.add(surfaceListener)
        val main = view.findViewById<View>(R.id.main_content) as ViewGroup
        if (mode == PreviewMode.MODE_CROP) {
            // Leave a small margin around the content.
            val paddingPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 5f, view.context.resources.displayMetrics).toInt()
            val layoutParams = main.layoutParams as FrameLayout.LayoutParams
            layoutParams.leftMargin = paddingPx
            layoutParams.rightMargin = paddingPx
            layoutParams.topMargin = paddingPx
            layoutParams.bottomMargin = resources.getDimensionPixelSize(R.dimen.blue_button_heght) +
                resources.getDimensionPixelSize(R.dimen.base_content_margin) * 2
            main.layoutParams = layoutParams
        }
        main.addView(glView)

        val preload = ActionTask()
        task.add(preload)
        preloadTask = preload

        container = view.findViewById(R.id.container)
        previewView = view.findViewById<View>(R.id.preview_view) as PreviewPhotoView
        // Insets are forwarded to the preview view only on Android Q and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            container?.setOnApplyWindowInsetsListener { _, windowsInsets ->
                val systemInset = InsetsHelper.getSystemInsets(windowsInsets)
                // Pass the system insets to the preview view.
                previewView.setInsets(systemInset)
                InsetsHelper.consume(windowsInsets)
            }
        }
        val bitmapTask = ActionTask()
        bitmapLoadTask = bitmapTask
        bitmapTask.setName("bitmapLoadTask")
        task.add(bitmapTask)
        bitmapTask.start()
        // In preview mode, a bitmap already handed over through setPreviewBitmap is shown right
        // away, which also completes the bitmap step.
        if (mode == PreviewMode.MODE_PREVIEW) {
            // The photo may already be set, so it is applied to the viewer without going through photoData.
            val bitmap = previewBitmap
            if (bitmap != null) {
                onPreviewReady(bitmap)
            }
        }
        // Swipe-to-change-time applies only in preview and blur modes. The card's bottom margin is
        // removed there.
        if (mode == PreviewMode.MODE_PREVIEW || mode == PreviewMode.MODE_BLUR) {
            gestureDetector = GestureDetector(appContext, gestureListener)
            container?.setOnTouchListener(touchListener)
            val contentSection = view.findViewById<View>(R.id.card_view) as ViewGroup
            val params = contentSection.layoutParams
            if (params is ViewGroup.MarginLayoutParams) {
                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, 0)
                contentSection.layoutParams = params
            }
        }
        loadTasks = task
        task.onFinishCallback = loadFinishCallback
        task.start()
        setupNextButton()
    }

    private fun resolveLocationManager(): LocationManager {
        return AppHost.getInstance().model.locationManager
    }

    /**
     * Runs on the main thread after the surface is created. In horizon mode, the scene time is set
     * to today's sunrise: start of day in the moment's time zone plus riseMillis. The
     * location-select step is added to the composite before the preload step is marked done on a
     * later main-thread pass.
     */
    private fun initMomentModel() {
        val momentModel = MomentModel(location, "Preview moment model")
        this.momentModel = momentModel
        if (mode == PreviewMode.MODE_HORIZON_LEVEL) {
            val sunRiseTime = momentModel.day.sunRiseSetTime.riseMillis
            val startOfDayMs = DateTimeUtil.getStartOfDay(DateTimeUtil.nowAtOffset(momentModel.moment.timeZone))
            val landscapeContextTime = startOfDayMs + sunRiseTime
            momentModel.moment.setLocalTime(landscapeContextTime)
            momentModel.moment.apply()
        }
        val locationInfoTask = ActionTask { task -> location.select("#home") { task.done() } }
        loadTasks?.add(locationInfoTask)
        AppHolder.getInstance().mainThreadController.invokeLater {
            preloadTask?.done()
        }
    }

    /**
     * Runs initViews first, then inflates the mode's editor into the crop container. maskProcessor
     * is created last, and composePreview cannot run before it exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        val inflater = layoutInflater
        if (mode == PreviewMode.MODE_BLUR) {
            inflater.inflate(R.layout.blur_configuration_layout, cropContainer, true)
            setupBlurButtons()
        } else if (mode == PreviewMode.MODE_CROP) {
            if (valdeRoActivity.analyticsEnabled) {
                Analytics.logEvent("dse_crop", null)
            }
            inflater.inflate(R.layout.cut_frame_fragment, cropContainer, true)
            val cropController = PanAndCropController(this)
            cropController.setAutoFit(false)
            cropController.onViewCreated(cropContainer)
            this.cropController = cropController
            val cropButton: Button? = cropContainer.findViewById(R.id.button)
            this.cropButton = cropButton
            cropButton?.setOnClickListener {
                if (photoData != null) {
                    onBottomButtonClick()
                }
            }
        }
        showProgress()
        maskProcessor = BlurHelper(activity)
    }

    /**
     * Teardown runs in order. The horizon loader is cancelled with its handlers removed, so it
     * cannot touch views after this point. The GL view is detached and its thread paused before
     * host, moment model, location and GL view are disposed. The resize listener is removed only
     * if setupLandscapeContext registered it.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        val task = horizonLevelTask
        if (task != null) {
            task.onFinishSignal.removeAll()
            task.cancel()
            horizonLevelTask = null
        }

        previewView.previewChanged = null
        disposed = true
        maskProcessor?.release()
        cropController?.detachCropView()

        // If initViews never ran, there is no GL scene to release.
        if (!this::glView.isInitialized) return
        val glContainer = glView.parent as ViewGroup
        glContainer.removeView(glView)

        if (glView.isSurfaceCreated) {
            // Pause the GL thread.
            val threadController = glView.renderer.threadController
            threadController.setPaused(true)
        }
        if (this::landscapeHost.isInitialized) {
            val host = landscapeHost
            if (hostReady) {
                glView.renderer.stage?.sizeEvents?.remove(landscapeResizeListener)
            }
            host.dispose()
        }
        if (this::momentModel.isInitialized) {
            momentModel.dispose()
        }

        if (this::location.isInitialized) {
            location.dispose()
        }

        glView.dispose()
        hostReady = false
    }

    /**
     * The forward item goes to the next step, and the accept item accepts the changes.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.forward -> {
                goToNextStep()
                true
            }
            R.id.accept -> {
                acceptChanges()
                true
            }
            else -> false
        }
    }

    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Asks for insets again so that the listener set in initViews feeds the current insets
            // to the preview view.
            previewView.requestApplyInsets()
        }
    }

    override fun onStop() {
        // Stores and applies the horizon level, so the edit persists when the fragment stops.
        if (mode == PreviewMode.MODE_HORIZON_LEVEL && photoData != null) {
            saveHorizonLevel(true)
            val viewDef = landscapeInfo.manifest.defaultView
            Logger.info(logTag, "onStop: level=%d", viewDef.horizonLevel)
        }
        super.onStop()
    }

    /**
     * Before the stage is loaded there is no host to update. setupLandscapeContext then applies
     * the horizon itself.
     */
    private fun updateSkyHorizon() {
        if (stageLoaded) {
            scheduleHorizonUpdate()
        } else {
            Logger.info(logTag, "updateSkyHorizon: stage NOT loaded yet")
        }
    }

    // Writes the horizon offset into the landscape manifest and lets the landscape pick it up.
    private fun applyHorizonLevel(landscape: Landscape, offset: Int) {
        val landscapeInfo = landscape.landscapeInfo
        if (landscapeInfo != null) {
            val manifest = landscapeInfo.manifest.copy()
            manifest.defaultView.horizonLevel = offset
            landscapeInfo.manifest = manifest
            landscapeInfo.apply()
        }
        // applyInfo is called even when landscapeInfo is null.
        landscape.applyInfo(landscapeInfo)
    }

    /**
     * Requires that no loader is running. On finish, it reads the level from the landscape
     * manifest, scales it by sampleSize into preview pixels and pushes it into the scene. Progress
     * is hidden only if the host is ready.
     */
    private fun loadHorizonLevel() {
        Logger.debug(logTag, "loadHorizonLevel:")
        check(horizonLevelTask == null)
        showProgress()
        val pd = dataHolder.photoData
        val task = HorizonLevelLoader(pd)
        task.onFinishSignal.addOnce {
            Logger.debug(logTag, "onHorizonLevelLoaded:")
            horizonLevelTask = null
            val viewDef = landscapeInfo.manifest.defaultView
            previewView.setHorizonLevel(viewDef.horizonLevel.toFloat() / photoData.sampleSize)
            updateSkyHorizon()
            horizonLoading = false
            if (hostReady) {
                hideProgress()
                hideSplashIfLoaded()
            }
        }
        horizonLevelTask = task
        task.start()
    }

    companion object {
    }
}
