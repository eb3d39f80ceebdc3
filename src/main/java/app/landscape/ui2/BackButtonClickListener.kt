/*
 * Sends a click to the activity's back handling, holding the activity weakly so the listener does
 * not keep it alive.
 */
package app.landscape.ui2

import android.app.Activity
import android.view.View
import java.lang.ref.WeakReference

class BackButtonClickListener(activity: Activity) : View.OnClickListener {
    private val activityRef = WeakReference<Activity>(activity)


    override fun onClick(view: View) {
        // Once the activity has been collected, the click does nothing.
        if (activityRef.get() == null) {
            return
        }
        activityRef.get()?.onBackPressed()
    }


}
