package app.widgets

import android.app.Activity
import android.content.Intent

/**
 * The widget settings screen's link to the widgets on the home screen: refresh() redraws them
 * with the settings just made.
 */
class WidgetPresenter(private var activity: Activity?) {
    fun refresh() {
        val activity = activity ?: return
        activity.sendBroadcast(Intent("yo.widget.ACTION_REFRESH").setPackage(activity.packageName))
    }

    fun dispose() {
        activity = null
    }
}
