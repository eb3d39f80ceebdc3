/*
 * A one-method Transform that builds a Presenter for an activity.
 */
package services

import android.app.Activity
import app.state2.Transform
import presenter.Presenter

fun interface ActivityProvider : Transform {
    fun provide(activity: Activity): Presenter
}
