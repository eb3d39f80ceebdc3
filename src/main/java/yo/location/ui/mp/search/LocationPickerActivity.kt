/*
 * Hosts a location search fragment in picker mode and turns its picked location into this
 * activity's result. Location events from the fragment can start speech input through an
 * ActivityResultController, whose result is routed back to the fragment. A picked location is
 * recorded as recent unless it is home or empty. It is returned under the locationId extra, and
 * the activity then finishes with no transition animation.
 */
package yo.location.ui.mp.search

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import app.activity.HostActivity
import app.activity2.ActivityResultController
import app.util4.IntentUtils
import locationresources.ActivityIds
import locationresources.ActivityLayouts
import app.state.LocationSearchFragment
import locationview.LocationViewEvent
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManager

class LocationPickerActivity : HostActivity<LocationSearchFragment>(YoModel.buildAsyncAccess(), ActivityIds.locationPickerContainer) {
    private lateinit var activityResultController: ActivityResultController

    override fun onHostCreate(savedInstanceState: Bundle?) {
        setContentView(ActivityLayouts.locationPickerActivity)
        // Created here because onActivityResult reads this lateinit field, so it must be set
        // before any result arrives.
        activityResultController = ActivityResultController()
    }

    override fun createFragment(savedInstanceState: Bundle?): LocationSearchFragment? {
        val fragment = LocationSearchFragment.newPickerInstance()
        // Null events are ignored, and only codes handled in launchPicker do anything.
        fragment.getPresenter().getLocationEvent().addListener { e ->
            if (e != null) {
                launchPicker(e)
            }
        }

        fragment.getPresenter().getPickedLocation().addListener { value ->
            val locationId = checkNotNull(value)
            saveRecentLocation(locationId.getLocationId(), locationId.isHome)
            val intent = Intent()
            // Home is returned as #home instead of its id.
            intent.putExtra("locationId", if (locationId.isHome) "#home" else locationId.getLocationId())
            setResult(RESULT_OK, intent)
            // This second setResult replaces RESULT_OK, so an empty id cancels the pick and the
            // caller gets no data; an empty non-home id, for example, yields RESULT_CANCELED.
            if (TextUtils.isEmpty(locationId.getLocationId())) {
                setResult(Activity.RESULT_CANCELED)
            }
            finish()
            overridePendingTransition(0, 0)
        }

        return fragment
    }

    private fun launchPicker(e: LocationViewEvent) {
        when (e.code) {
            // request code 13: start speech input and hand its result to the fragment
            13 -> {
                val i: Intent = IntentUtils.createSpeechRecognitionIntent()
                activityResultController.getResultEvent().addListener( { r ->
                    if (r != null) getFragment()?.onActivityResult(13,
                                                              r.resultCode,
                                                              r.data)})
                activityResultController.startFromActivity(this@LocationPickerActivity, i)
            }
        }
    }

    private fun saveRecentLocation(locationId: String?, isHome: Boolean) {
        // Empty ids, home, and ids already in the recents list are skipped, so a location is added
        // only when it is new.
        if (locationId == null || locationId.isEmpty()) return
        if (isHome) {
            return
        }
        val locationManager: LocationManager = YoModel.locationManager
        if (locationManager.hasRecent(locationId)) {
            return
        }
        locationManager.addRecentAndPurgeOld(locationId)
        locationManager.apply()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results the controller claims stop here, and all others go to the default handling.
        if (activityResultController.dispatchResult(requestCode, resultCode, data)) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun goBack() {
        val fragment = getFragment()
        if (fragment == null || !fragment.onBackPressed())
            super.goBack()
        // Runs whether or not the fragment consumed the back press.
        overridePendingTransition(0, 0)
    }

    companion object
}
