package model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.ViewModel
import app.landscape.task.SaveLandscapeTask
import app.obrorio.DisposeObroRioTask
import app.state3.MessageInfo
import app.taskstatus.TaskParams
import app.util.UnitValue
import app.widget.style.EditorType
import i18n.Strings
import photo.PhotoData
import photo.stream.BytesStreamProvider
import rs.lib.mp.RsError
import rs.lib.mp.event.EventSignal
import rs.lib.mp.task.Task2
import sky.inference.ObroRioInferenceTask
import java.io.ByteArrayOutputStream

/**
 * The state of one photo landscape edit, shared by the editor fragments of ValdeRoActivity: the
 * photo, the server sky-mask inference and the save. The activity follows [steps] to open
 * the editor screens and [finished] (true when the edit was saved) to close.
 */
class EraserViewModel : ViewModel() {
    /** True while an inference or a save runs, false when it ends. */
    @JvmField val events = EventSignal<Boolean>()
    @JvmField val steps = EventSignal<EditorType>()
    @JvmField val finished = EventSignal<Boolean>()
    @JvmField var errorListener: ((MessageInfo) -> UnitValue?)? = null
    @JvmField var landscapeUpdatedListener: ((Boolean) -> UnitValue?)? = null
    @JvmField var retryListener: (() -> UnitValue?)? = null
    @JvmField var photoData: PhotoData? = null

    var editor: EditorType? = null
        private set
    private var task: Task2? = null
    private var inferenceTask: ObroRioInferenceTask? = null
    private var error: RsError? = null

    fun isBusy(): Boolean = task?.isRunning == true

    fun isRunning(): Boolean = inferenceTask?.isRunning == true

    fun getError(): RsError? = error

    fun cancel() {
        task?.let { if (it.isRunning) it.cancel() }
    }

    private fun run(task: Task2, onFinish: (Task2) -> Unit) {
        this.task = task
        events.dispatch(true)
        task.onFinishSignal.addOnceFunction {
            if (this.task === task) this.task = null
            events.dispatch(false)
            onFinish(task)
        }
        task.start()
    }

    /** The save step of the fragments' storage-permission flow: the landscape is saved. */
    fun loadPhoto() = saveLandscape()

    /** Sends the photo to the sky-mask server. */
    fun startObroRioInference(): ObroRioInferenceTask {
        val bitmap = checkNotNull(photoData?.photoBitmap)
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return startInference(ObroRioInferenceTask(BytesStreamProvider(out.toByteArray())))
    }

    /** Asks the server again for the mask of a task it already has. */
    fun startObroRioInference(params: TaskParams): ObroRioInferenceTask = startInference(ObroRioInferenceTask(params))

    private fun startInference(task: ObroRioInferenceTask): ObroRioInferenceTask {
        error = null
        inferenceTask = task
        run(task) {
            if (task.bytes == null) error = task.error
        }
        return task
    }

    /** The mask is there (auto-masked before, or just inferred): the user refines it in the editor. */
    fun useExistingMask() {
        val data = checkNotNull(photoData)
        val bytes = inferenceTask?.bytes
        if (bytes != null) {
            data.recycleMask()
            // The server's mask image; the data's bytes (mask) stay the photo's, written on save.
            data.maskBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            setSkyAutoMasked(data, true)
            inferenceTask = null
        }
        openEditor(EditorType.ERASER_CHOICE)
    }

    /** The user gives up on the server mask: the server may drop its task. */
    fun retryTask(params: TaskParams) {
        DisposeObroRioTask(params).start()
    }

    fun discardAutoMask() {
        val data = checkNotNull(photoData)
        data.recycleMask()
        setSkyAutoMasked(data, false)
    }

    /** The manifest is sealed: a copy with the flag changed replaces it. */
    private fun setSkyAutoMasked(data: PhotoData, value: Boolean) {
        val info = checkNotNull(data.landscapeInfo)
        info.manifest = info.manifest.copy().also { it.defaultView.wasSkyAutoMasked = value }
    }

    fun recycleSourcePhoto() {
        photoData?.sourcePhoto?.recycle()
    }

    fun saveLandscape() {
        val save = SaveLandscapeTask(checkNotNull(photoData), null)
        run(save) {
            if (save.isCancelled) return@run
            val success = save.error == null
            if (!success) errorListener?.invoke(MessageInfo(Strings.translate("Error"), false))
            landscapeUpdatedListener?.invoke(success)
        }
    }

    /** After the save's progress is gone the edit is over. */
    fun onProgressHidden() = complete()

    fun openEditor(type: EditorType) {
        editor = type
        steps.dispatch(type)
    }

    fun openStep(type: EditorType) = openEditor(type)

    fun closeEditor(type: EditorType) {
        if (editor == type) editor = null
    }

    /** The sky eraser's save (its Finish) is over, and so is the edit. */
    fun onEditorShown() = complete()

    fun returnToEditor() = openEditor(EditorType.ERASER_CHOICE)

    fun finish() = saveLandscape()

    fun complete() {
        finished.dispatch(true)
    }

    fun exit() {
        cancel()
        finished.dispatch(false)
    }
}
