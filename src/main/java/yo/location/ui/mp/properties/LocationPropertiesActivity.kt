/*
 * Hosts a LocationPropertiesFragment in the location properties container, using async model
 * access. The fragment receives the launching intent's extras as its arguments, so whatever the
 * caller put in the intent reaches it.
 */
package yo.location.ui.mp.properties

import android.os.Bundle
import app.activity.HostActivity
import app.location.args.LocationPropertiesFragment
import locationresources.ActivityIds
import locationresources.ActivityLayouts
import yo.lib.mp.model.YoModel

class LocationPropertiesActivity : HostActivity<LocationPropertiesFragment>(YoModel.buildAsyncAccess(), ActivityIds.locationPropertiesContainer) {

    override fun onHostCreate(savedInstanceState: Bundle?) {
        setContentView(ActivityLayouts.locationPropertiesActivity)
    }

    override fun createFragment(savedInstanceState: Bundle?): LocationPropertiesFragment? {
        val fragment = LocationPropertiesFragment()
        fragment.setArguments(getIntent().extras)
        return fragment
    }

    companion object
}
