/*
 * Shows a rationale screen for the permission group named in the launching intent, under a toolbar
 * whose navigation button calls goBack. Only the location group has text: any other group hides
 * both text views, and a missing extra leaves the layout as inflated.
 */
package yo.activity.permission

import android.Manifest
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.activity.HostActivity
import i18n.Strings
import ui.ViewUtils
import yo.app.R
import yo.lib.mp.model.YoModel

class LocationPermissionRationaleActivity : HostActivity<Fragment>(YoModel.buildAsyncAccess()) {

    override fun onHostCreate(bundle: Bundle?) {
        setContentView(R.layout.location_permission_rationale_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onNavigationClick(this, it) }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = Strings.localize("YoWindow")

        // Without the group extra the method returns here, so the text views keep their layout
        // defaults.
        val permissionGroupName = intent.getStringExtra("android.intent.extra.PERMISSION_GROUP_NAME")
            ?: return

        updateRationale(permissionGroupName)
    }

    /**
     * For the location group both texts are set and shown; any other group sets both to null,
     * which hides both views.
     */
    private fun updateRationale(group: String) {
        var title: CharSequence? = null
        var description: CharSequence? = null
        if (Manifest.permission_group.LOCATION == group) {
            title = Strings.localize("Get accurate weather forecast right for your location.")
            description = Strings.localize("YoWindow accesses device location in the background to display the weather at your current location inside the widgets and the live wallpaper.")
        }
        titleView.text = title
        messageView.text = description
        ViewUtils.setVisible(titleView, !(title == null || title.isEmpty()))
        ViewUtils.setVisible(messageView, !(description == null || description.isEmpty()))
    }

    /**
     * Looked up with findViewById on each access rather than cached.
     */
    private val titleView: TextView
        @SuppressLint("WrongViewCast")
        get() = findViewById(R.id.text1)

    private val messageView: TextView
        @SuppressLint("WrongViewCast")
        get() = findViewById(R.id.text2)

    companion object {
        private fun onNavigationClick(activity: LocationPermissionRationaleActivity, view: View) {
            activity.goBack()
        }
    }
}
