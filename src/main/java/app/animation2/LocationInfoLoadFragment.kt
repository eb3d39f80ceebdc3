/*
 * onCreate starts the download at once for locationId, which is taken from saved state when there
 * is one. The finish handler clears task, keeps the info only on success, pops this fragment and
 * then dispatches resultSignal. When the fragment state is already saved, the pop waits for
 * onResume through popPending. onDestroy cancels a download that is still running.
 */
package app.animation2

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.ServerLocationInfoRequest

/**
 * Shows a progress while the server info of a picked location loads, then dispatches
 * resultSignal with locationInfo set (null when the download failed or was cancelled).
 */
class LocationInfoLoadFragment : Fragment() {
    @JvmField
    var locationId: String? = null
    @JvmField
    var locationName: String? = null
    @JvmField
    var locationInfo: LocationInfo? = null
    @JvmField
    val resultSignal = EventSignal<Event>()
    private var task: LocationInfoDownloadTask? = null
    private var popPending = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = FrameLayout(inflater.context)
        view.addView(ProgressBar(inflater.context), FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            locationId = savedInstanceState.getString("locationId") ?: locationId
            locationName = savedInstanceState.getString("locationName") ?: locationName
        }
        // locationId must be set before onCreate or come from saved state; otherwise this throws
        // IllegalStateException("locationId is null").
        val id = checkNotNull(locationId) { "locationId is null" }
        val task = LocationInfoDownloadTask(ServerLocationInfoRequest(id))
        task.manual = true
        task.onFinishSignal.addOnceFunction {
            this.task = null
            // After an error or a cancel, locationInfo keeps its earlier value, which is null
            // unless a caller set it.
            if (task.error == null && !task.isCancelled) locationInfo = task.info
            if (isAdded) {
                // FragmentManager throws on popBackStack after the state is saved, so the pop is
                // deferred to onResume.
                if (parentFragmentManager.isStateSaved) popPending = true
                else parentFragmentManager.popBackStack()
            }
            // Dispatched whether or not the fragment is still added, so listeners always hear the
            // outcome.
            resultSignal.dispatch(Event("result"))
        }
        this.task = task
        task.start()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("locationId", locationId)
        outState.putString("locationName", locationName)
    }

    override fun onResume() {
        super.onResume()
        if (popPending) {
            popPending = false
            parentFragmentManager.popBackStack()
        }
    }

    override fun onDestroy() {
        // task is null once the download finishes, so only a download that is still running is
        // cancelled.
        task?.cancel()
        super.onDestroy()
    }
}
