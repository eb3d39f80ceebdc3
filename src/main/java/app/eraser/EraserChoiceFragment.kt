/*
 * Lets the user choose between automatic sky detection on a server and cutting the sky out by
 * hand, while a looping tutorial video plays over a still image. onCreateView builds the layout
 * and wires the Skip links and the Next button. When the TextureView surface appears,
 * startTutorialVideo prepares a MediaPlayer asynchronously, and onVideoReady sizes the texture to
 * the image's fitted bounds before playback starts. Next first restores any manifest saved before
 * a Skip. It then either starts an inference task, which is tracked in pendingTask and resolved by
 * finishDetection, or opens the manual eraser. The stopped flag and pendingTask are shared across
 * lifecycle callbacks, so late video callbacks and results from cancelled tasks do nothing.
 */
package app.eraser

import android.annotation.SuppressLint
import android.content.res.AssetFileDescriptor
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import app.core2.Analytics
import app.core2.CrashReporter
import app.core2.formatThrowable
import app.logging.DebugLog
import log.Logger
import i18n.Strings
import platform.Platform
import ui.ViewUtils
import app.widget.style.EditorType
import app.taskstatus.TaskParams
import photo.PhotoData
import rs.lib.mp.task.Task2
import sky.inference.SkyInferenceAnalytics
import sky.inference.ObroRioInferenceTask
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeManifest
import java.io.IOException

class EraserChoiceFragment : ValdeRoBaseFragment("EraserChoiceFragment") {
    private lateinit var surfaceView: TextureView
    private lateinit var imageBefore: ImageView
    /**
     * Assigned at the end of startTutorialVideo once setup has not failed. onStop resets and
     * releases it but leaves the reference in place.
     */
    private var player: MediaPlayer? = null
    /**
     * Set by onStop after the player is released, and cleared again when a new surface becomes
     * available. It is checked before the data source is set, before preparing, in onVideoReady
     * and in the posted start, so video callbacks that arrive after onStop do nothing.
     */
    private var stopped = false
    /**
     * The inference task whose result this screen still waits for. finishDetection compares by
     * identity, so clearing or replacing this field turns an older task's finish signal into a
     * no-op.
     */
    private var pendingTask: Task2? = null
    /**
     * Index of the chosen option in variantViews: 0 is automatic and 1 is manual. setupVariants
     * clicks this index, so the choice survives a rebuild of the views while the fragment instance
     * lives.
     */
    private var selectedVariant = 0
    /**
     * Filled by setupVariantView in the same order as variantViews, so an index refers to the same
     * option in both lists as long as each variant layout has a radio button.
     */
    private val radioButtons = ArrayList<RadioButton>()
    private val variantViews = ArrayList<View>()
    /**
     * The last error dialog shown. onDestroyView dismisses it so it does not outlive the view.
     */
    private var dialog: AlertDialog? = null
    // The manifest as it was before a Skip that has not saved (a saved Skip closes the editor); Next puts it back.
    private var manifestBeforeSkip: LandscapeManifest? = null
    private lateinit var toolbar: Toolbar

    /**
     * A single instance is kept so that the removeOnLayoutChangeListener call in onStop removes
     * the same object that fitTextureToImage added.
     */
    private val layoutChangeListener =
        object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int,
            ) {
                // No-op
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.new_photo_welcome_fragment, container, false) as ViewGroup
        // Logged only on a fresh start, so restoring the activity from saved state does not count
        // a second visit to this screen.
        if (!valdeRoActivity.isRestoredFromState) {
            Analytics.logEvent("dse_erase_choice", emptyMap())
        }

        imageBefore = view.findViewById(R.id.image_before)
        surfaceView = view.findViewById(R.id.surface_view)
        val images = view.findViewById<View>(R.id.images)

        ViewUtils.setVisible(images, isNarrowScreen())

        surfaceView.surfaceTextureListener =
            object : TextureView.SurfaceTextureListener {
                // Runs each time a surface becomes available, including after onStop. It clears
                // stopped and builds a new player, which restarts the video when the user returns.
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                    stopped = false
                    startTutorialVideo()
                }

                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit

                // Returning false means the TextureView does not release the SurfaceTexture itself
                // when it is destroyed.
                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = false

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
            }

        val linkText = Strings.localize("Skip")
        val spannableStringBuilder = android.text.SpannableString(linkText)
        // Underlines the whole text so Skip reads as a link. The same spannable is reused for both
        // link views.
        spannableStringBuilder.setSpan(UnderlineSpan(), 0, spannableStringBuilder.length, 0)

        val linkView = view.findViewById<TextView>(R.id.link)
        linkView.text = spannableStringBuilder
        linkView.setOnClickListener { skipSkyMasking() }

        // In portrait the bottom link is shown. In landscape it is hidden, and the left link below
        // takes its place with the same text and action.
        ViewUtils.setVisible(linkView, isPortrait)

        if (!isPortrait) {
            val leftLinkView = view.findViewById<TextView>(R.id.left_link)
            leftLinkView.text = spannableStringBuilder
            leftLinkView.setOnClickListener { skipSkyMasking() }
            ViewUtils.setVisible(leftLinkView, true)
        }

        val promptTitle = view.findViewById<TextView>(R.id.label_prompt)
        promptTitle.text = Strings.localize("Make the sky reflect the weather - cut the sky out")
        // Portrait wraps up to five lines inside a fixed width. Landscape keeps a single line that
        // spans the full width.
        promptTitle.maxLines = if (isPortrait) 5 else 1

        val promptParams = promptTitle.layoutParams
        promptParams.width =
            if (isPortrait) {
                resources.getDimensionPixelSize(R.dimen.new_photo_welcome_prompt_text_width)
            } else {
                ViewGroup.LayoutParams.MATCH_PARENT
            }
        promptTitle.layoutParams = promptParams
        this.setHasOptionsMenu(true)
        val button = view.findViewById<Button>(R.id.button)
        button.setText(Strings.localize("Next"))
        button.setOnClickListener { _ -> this.onNextClicked() }

        val params = button.layoutParams
        // The button fills the width only on narrow portrait screens. In landscape or on wide
        // layouts it wraps its content.
        params.width =
            if (!isPortrait || Platform.isWideLayout) {
                ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                ViewGroup.LayoutParams.MATCH_PARENT
            }
        button.layoutParams = params

        toolbar = view.findViewById(R.id.toolbar)
        return view
    }

    /**
     * The setup order is surface, prepared listener, asset descriptor, data source, closing the
     * descriptor, then prepareAsync. When preparation completes, the prepared listener calls
     * onVideoReady. Any failure before prepareAsync releases the new player and returns without
     * assigning it.
     */
    private fun startTutorialVideo() {
        val mediaPlayer = MediaPlayer()
        surfaceView.surfaceTexture

        mediaPlayer.setSurface(Surface(surfaceView.surfaceTexture))
        mediaPlayer.setOnPreparedListener { onVideoReady() }

        val descriptor: AssetFileDescriptor?
        try {
            descriptor = context?.assets?.openFd("tutorial/paris_scroll.mp4")
        } catch (exception: IOException) {
            formatThrowable(exception).let(Logger::logError)
            // On a failure the new MediaPlayer is not assigned to player, so it is released
            // here.
            mediaPlayer.release()
            player = null
            return
        }

        // The descriptor is null only when the fragment has no context.
        if (descriptor == null) {
            mediaPlayer.release()
            return
        }

        try {
            if (!stopped) {
                mediaPlayer.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
            }
        } catch (exception: IOException) {
            formatThrowable(exception).let(Logger::logError)
            mediaPlayer.release()
            player = null
            return
        } finally {
            // Runs on both success and failure. MediaPlayer allows the caller to close the
            // descriptor once setDataSource returns.
            descriptor.close()
        }

        if (!stopped) {
            try {
                // A failure here is logged and reported, but the player is still assigned below.
                mediaPlayer.prepareAsync()
            } catch (exception: Exception) {
                Logger.logException(exception)
                CrashReporter.report(exception)
            }
        }
        player = mediaPlayer
    }

    private fun onVideoReady() {
        if (stopped) {
            return
        }
        fitTextureToImage()
    }

    /**
     * Scales the drawable's intrinsic size to fit inside the ImageView, centred and keeping its
     * aspect ratio, then gives the texture that displayed size so the video covers the picture.
     * For example, a 1000x500 drawable in a 400x400 view gets a scale of min(0.4, 0.8) = 0.4, so
     * the texture becomes 400x200. imageBefore must hold a drawable.
     */
    private fun fitTextureToImage() {
        val drawable = imageBefore.drawable
        val imageWidth = drawable.intrinsicWidth
        val imageHeight = drawable.intrinsicHeight

        val src = RectF()
        val dst = RectF()

        src.set(0f, 0f, imageWidth.toFloat(), imageHeight.toFloat())
        dst.set(0f, 0f, imageBefore.width.toFloat(), imageBefore.height.toFloat())

        val matrix = Matrix()
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER)

        val values = FloatArray(9)
        matrix.getValues(values)
        val scaleX = values[Matrix.MSCALE_X]
        val scaleY = values[Matrix.MSCALE_Y]

        val layoutParams = surfaceView.layoutParams
        // toInt truncates, so a fractional size is rounded down.
        layoutParams.height = (imageHeight * scaleY).toInt()
        layoutParams.width = (imageWidth.toFloat() * scaleX).toInt()

        imageBefore.addOnLayoutChangeListener(layoutChangeListener)

        // Applies the new size and starts looping playback in a posted runnable. Playback starts
        // only if a player exists, the screen has not stopped and the video is not already
        // playing.
        handler.post {
            surfaceView.layoutParams = layoutParams
            val mp = player
            if (mp != null && !stopped && !mp.isPlaying) {
                mp.isLooping = true
                mp.start()
            }
        }
    }

    /**
     * True in portrait or on wide layouts. It decides whether the images block is visible.
     */
    private fun isNarrowScreen() = this.isPortrait || Platform.isWideLayout

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Two localized sentences are joined with a single space to form the notice about sending
        // the photo.
        val detailsText = StringBuilder()
        detailsText.append(Strings.localize("Your photo will be sent to YoWindow server to detect the sky."))
        detailsText.append(" ")
        detailsText.append(Strings.localize("The photo will NOT be kept on the server."))
        this.detailsText.text = detailsText.toString()
        setupVariants(view)
    }

    /**
     * Looked up on every access through requireView, so this is only valid while the fragment has
     * a view.
     */
    private val detailsText: TextView
        get() = requireView().findViewById(R.id.details)

    /**
     * Player cleanup runs only when a player exists: the listener is removed, then the player is
     * reset, then released. Detection is always cancelled, so a task that finishes while the
     * screen is stopped does not touch the UI.
     */
    override fun onStop() {
        if (player != null) {
            imageBefore.removeOnLayoutChangeListener(layoutChangeListener)
            resetPlayer()
            releasePlayer()
            stopped = true
        }
        cancelDetection()
        super.onStop()
    }

    /**
     * Exceptions are ignored so that the remaining cleanup steps in onStop still run.
     */
    private fun releasePlayer() {
        try {
            player?.release()
        } catch (ignored: Exception) {
        }
    }

    private fun resetPlayer() {
        try {
            player?.reset()
        } catch (ignored: Exception) {
        }
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater,
    ) {
        inflater.inflate(R.menu.sky_eraser_forward, menu)
    }

    override fun getToolbarTitle(): String =
        Strings.localize("Sky") + " - " + Strings.localize("New landscape")
    override fun isNewLandscape(): Boolean =
        false

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == R.id.forward) {
            onNextClicked()
            true
        } else {
            super.onOptionsItemSelected(item)
        }

    /**
     * Restores the manifest saved by an earlier Skip before acting. Index 0 (automatic) starts
     * detection. Any other index, including -1 when nothing is selected, opens the manual eraser.
     */
    private fun onNextClicked() {
        manifestBeforeSkip?.let { checkNotNull(photoData.landscapeInfo).manifest = it }
        manifestBeforeSkip = null
        val index = variantViews.indexOfFirst { it.isSelected }
        if (index == 0) {
            detectObroRio()
        } else {
            proceedWithManualEraser()
        }
    }

    private fun detectObroRio() {
        val landscapeInfo = checkNotNull(photoData.landscapeInfo)
        // An existing mask that was produced automatically is reused instead of running detection
        // again.
        if (photoData.maskBitmap != null && landscapeInfo.manifest.defaultView.wasSkyAutoMasked) {
            DebugLog.debug(logTag, "performServerSideObroRioDetection: using existing mask")
            viewModel.useExistingMask()
        } else {
            val previousError = viewModel.getError()
            // When the last error was sky_not_found, the user sees a toast and the screen skips
            // masking instead of calling the server again.
            if (previousError != null && "sky_not_found" == previousError.errorMessage) {
                previousError.errorMessage
                    ?.let { Toast.makeText(activity, getSkyErrorMessage(it), Toast.LENGTH_LONG).show() }
                skipSkyMasking()
                return
            }
            DebugLog.debug(logTag, "performServerSideObroRioDetection")
            showProgressView()
            val task = viewModel.startObroRioInference()
            task.onFinishSignal.add { finishDetection(task) }
            // pendingTask is the marker cancelDetection checks. detectObroRioForBitmap records its
            // tasks in pendingTask the same way.
            pendingTask = task
        }
    }

    /**
     * Acts only while a task is pending. Clearing pendingTask first makes finishDetection ignore
     * the cancelled task's finish signal.
     */
    private fun cancelDetection() {
        if (pendingTask != null) {
            pendingTask = null
            hideProgressView()
            viewModel.cancel()
        }
    }

    /**
     * Edits a copy of the manifest and swaps it in at the end, so the object kept in
     * manifestBeforeSkip stays unchanged. An unset horizon defaults to the middle of the bitmap in
     * full-resolution pixels: a bitmap height of 1001 with sampleSize 2 gives 1001 / 2 = 500,
     * times 2 = 1000.
     */
    private fun clearSkyInManifest(photoData: PhotoData) {
        val landscapeInfo = checkNotNull(photoData.landscapeInfo)
        val manifest = landscapeInfo.manifest.copy()
        val view = manifest.defaultView
        val photoBitmap = checkNotNull(photoData.photoBitmap)
        if (!view.isHorizonLevelSet) {
            view.horizonLevel = photoBitmap.height / 2 * photoData.sampleSize
        }
        photoData.recycleMask()
        manifest.name = "landscape"
        view.wantSky = false
        view.wasSkyAutoMasked = false
        view.resetMaskBlur()
        landscapeInfo.manifest = manifest
    }

    private fun skipSkyMasking() {
        // The elvis operator keeps the manifest from before the first Skip, so repeated skips
        // still let Next restore the original.
        manifestBeforeSkip = manifestBeforeSkip ?: checkNotNull(photoData.landscapeInfo).manifest
        clearSkyInManifest(photoData)
        checkPermissionAndSave(false)
    }

    override fun hideProgressAfterUpdate() {
        super.hideProgressAfterUpdate()
        viewModel.onProgressHidden()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // This holds the fragment's root view, not an activity. The method returns early when the
        // view is gone.
        val activity = this.view ?: return
        val images = activity.findViewById<View>(R.id.images)
        images?.let { ViewUtils.setVisible(it, isNarrowScreen()) }
    }

    /**
     * Called when the fragment is no longer in use.  This is called
     * after [.onStop] and before [.onDetach].
     */
    override fun onDestroy() {
        // Cancels any pending detection and closes the ROTATE editor in the view model.
        cancelDetection()
        viewModel.closeEditor(EditorType.ROTATE)
        super.onDestroy()
    }

    override fun onDestroyView() {
        if (dialog != null) {
            dialog!!.dismiss()
            dialog = null
        }
        super.onDestroyView()
    }

    /**
     * Starts the same server path as detectObroRio, but with explicit parameters and without the
     * existing-mask or previous-error checks. The mask-download retry uses it.
     */
    private fun detectObroRioForBitmap(args: TaskParams) {
        showProgressView()
        val task = viewModel.startObroRioInference(args)
        task.onFinishSignal.add({ finishDetection(task) })
        pendingTask = task
    }

    /**
     * finishDetection is called from the task's finish signal. A task cancelled through
     * cancelDetection is ignored; otherwise a null byte result is treated as failure.
     */
    private fun finishDetection(task: ObroRioInferenceTask) {
        // Identity check: results from tasks that were cancelled or replaced are dropped.
        if (pendingTask !== task) {
            return
        }
        hideProgressView()
        pendingTask = null
        val bytes = task.bytes
        // A null byte result counts as failure. Otherwise the mask is taken through
        // useExistingMask rather than from these bytes.
        if (bytes == null) {
            handleDetectionError(task)
        } else {
            viewModel.useExistingMask()
        }
    }

    /**
     * Cancels running view-model work. It then swaps in a manifest copy that wants a sky and is
     * not auto-masked, discards the current mask and blur, and opens the ERASER_CHOICE editor.
     */
    private fun proceedWithManualEraser() {
        if (viewModel.isRunning()) {
            viewModel.cancel()
        }
        val landscapeInfo = checkNotNull(photoData.landscapeInfo)
        val manifest = landscapeInfo.manifest.copy()
        val view = manifest.defaultView
        view.wasSkyAutoMasked = false
        view.wantSky = true
        photoData.recycleMask()
        view.resetMaskBlur()
        landscapeInfo.manifest = manifest
        viewModel.openEditor(EditorType.ERASER_CHOICE)
    }

    /**
     * Each button dismisses the dialog before running its callback. Cancelling the dialog runs
     * neither callback. The dialog is stored so onDestroyView can dismiss it.
     */
    private fun showSkyErrorDialog(
        onRetry: () -> Unit,
        onProceedManually: () -> Unit,
    ) {
        val activity = activity ?: return
        val builder = AlertDialog.Builder(activity)
        val layout =
            layoutInflater.inflate(R.layout.alert_dialog_with_vertical_layout, null, false)
        val textView = layout.findViewById<TextView>(R.id.text)
        textView.setText(Strings.localize("Error"))
        val firstButton = layout.findViewById<Button>(R.id.first_button)
        firstButton.setText(Strings.localize("Retry"))
        val secondButton = layout.findViewById<Button>(R.id.second_button)
        secondButton.setText(Strings.localize("Cut the sky yourself"))
        builder.setView(layout)
        builder.setOnCancelListener { }
        val dialog = builder.create()
        firstButton.setOnClickListener {
            dialog.dismiss()
            onRetry()
        }
        secondButton.setOnClickListener {
            dialog.dismiss()
            onProceedManually()
        }
        this.dialog = dialog
        dialog.show()
    }

    /**
     * Maps the two known codes to localized text. Any other code is shown raw after a localized
     * prefix, so "timeout" becomes "Error: timeout".
     */
    private fun getSkyErrorMessage(errorMessage: String): String =
        if (errorMessage == "sky_not_found") {
            Strings.localize("Sky not found")
        } else if (errorMessage == "unknown_error") {
            Strings.localize("Error") + ": " + Strings.localize("Unknown")
        } else {
            Strings.localize("Error") + ": " + errorMessage
        }

    /**
     * An error that carries a message gets only a toast, and sky_not_found also skips masking. The
     * function returns there and shows no dialog. Otherwise a dialog offers a retry and a manual
     * cut.
     */
    private fun handleDetectionError(task: ObroRioInferenceTask) {
        val error = task.getError()
        if (error != null) {
            val msg = error.errorMessage
            if (msg != null) {
                val status = getSkyErrorMessage(msg)
                Toast.makeText(activity, status, Toast.LENGTH_LONG).show()
                if ("sky_not_found" == msg) {
                    skipSkyMasking()
                }
                return
            }
        }
        var retry = { detectObroRio() }
        var proceedManually = { proceedWithManualEraser() }
        // Reached only when the task has no error, or its error has no message.
        val maskError = task.getError()
        if (maskError != null && "maskDownloadError" == maskError.id) {
            // For a mask download failure, retry reruns inference with the finished task's
            // parameters, and the manual choice also calls retryTask with them before switching to
            // manual.
            retry = retryMaskDownload(task, this@EraserChoiceFragment)
            val result = task.result
            if (result != null) {
                proceedManually = {
                    viewModel.retryTask(result.taskParams)
                    proceedWithManualEraser()
                }
            }
        }
        showSkyErrorDialog(retry, proceedManually)
    }

    /**
     * The closure reads task.result when it is clicked. If the result is null at that point, it
     * does nothing.
     */
    private fun retryMaskDownload(
        task: ObroRioInferenceTask,
        fragment: EraserChoiceFragment,
    ): () -> Unit =
        { task.result?.let { fragment.detectObroRioForBitmap(it.taskParams) } }

    /**
     * While the view model is running, Back cancels detection and logs it. Back is consumed only
     * if the progress view was visible. Otherwise it goes on to recycle the source photo and the
     * default handling.
     */
    override fun handleBack(): Boolean {
        if (viewModel.isRunning()) {
            val progressVisible = isProgressViewVisible()
            cancelDetection()
            SkyInferenceAnalytics.logInferenceError("userPressedBack")
            if (progressVisible) {
                return true
            }
        }
        if (viewModel.photoData?.sourcePhoto != null) {
            viewModel.recycleSourcePhoto()
        }
        return super.handleBack()
    }

    /**
     * The lists are cleared before the rebuild so the indices start again at 0. Adding automatic
     * first and manual second fixes the indices that onNextClicked relies on. Only the first child
     * gets the highlighted text sizes. Clicking the stored index restores the selection, the radio
     * state and the details visibility.
     */
    private fun setupVariants(container: View) {
        val variantsLayout = container.findViewById<ViewGroup>(R.id.variants)
        variantsLayout.removeAllViews()
        variantViews.clear()
        radioButtons.clear()

        fun setVariant(
            view: View,
            title: String,
            description: String,
        ) {
            view.findViewById<TextView>(R.id.duration).text = title
            view.findViewById<TextView>(R.id.summary).text = description
        }

        val autoVariant =
            ViewUtils.inflaterFor(variantsLayout).inflate(R.layout.erasure_variant_layout_with_radio, variantsLayout, false)
                .apply {
                    setVariant(this, Strings.localize("Automatically"), Strings.localize("May not be accurate"))
                    setupVariantView(this)
                }
        variantsLayout.addView(autoVariant)

        val manualVariant =
            ViewUtils.inflaterFor(variantsLayout).inflate(R.layout.erasure_variant_layout_with_radio, variantsLayout, false)
                .apply {
                    setupVariantView(this)
                    setVariant(this, Strings.localize("Manually"), Strings.localize("Cut the sky yourself"))
                }
        variantsLayout.addView(manualVariant)
        val childView = variantsLayout.getChildAt(0)
        setVariantTextSizes(childView)

        variantsLayout.getChildAt(selectedVariant).performClick()
    }

    private fun setVariantTextSizes(childView: View) {
        val textSize = resources.getDimensionPixelSize(R.dimen.eraser_variant_highlighted_top_text_size)
        val textSize2 = resources.getDimensionPixelSize(R.dimen.eraser_variant_highlighted_bottom_text_size)
        val durationView = childView.findViewById<TextView>(R.id.duration)
        durationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        val summaryView = childView.findViewById<TextView>(R.id.summary)
        summaryView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2.toFloat())
    }

    /**
     * Both click paths keep three things in step: which view is selected, which radio button is
     * checked, and selectedVariant through updateVariantSelection. A radio click checks only its
     * own button. A click on the row marks that row selected.
     */
    private fun setupVariantView(view: View) {
        val viewLayoutParams = view.layoutParams
        viewLayoutParams.width =
            if (isPortrait && !Platform.isWideLayout) {
                ViewGroup.LayoutParams.MATCH_PARENT
            } else {
                ViewGroup.LayoutParams.WRAP_CONTENT
            }
        view.layoutParams = viewLayoutParams
        val container = view.findViewById<ViewGroup>(R.id.radio_container)
        val first = container.children.firstOrNull { it is RadioButton }
        if (first != null) {
            check(first is RadioButton)
            val radioButton = first
            radioButton.setOnClickListener {
                radioButtons.forEachIndexed { j, button ->
                    val isChecked = button === radioButton
                    button.isChecked = isChecked
                    if (isChecked) updateVariantSelection(j)
                }
                for (variant in variantViews) {
                    variant.isSelected = variant === view
                }
            }
            radioButtons.add(radioButton)
        }
        view.setOnClickListener {
            var i = 0

            // select clicked view, remember its index
            var selectedVariant = 0
            for (variant in variantViews) {
                val isSelected = variant === view
                variant.isSelected = isSelected
                if (isSelected) selectedVariant = i
                if (isSelected) updateVariantSelection(i)
                i++
            }
            i = 0

            // update all radio buttons
            for (button in radioButtons) {
                button.isChecked = selectedVariant == i
                i++
            }
        }
        variantViews.add(view)
    }

    /**
     * The notice about sending the photo to the server is shown only for the automatic option,
     * index 0.
     */
    private fun updateVariantSelection(index: Int) {
        selectedVariant = index
        ViewUtils.setShown(detailsText, index == 0)
    }
}
