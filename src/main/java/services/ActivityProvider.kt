package services

import android.app.Activity
import presenter.Presenter

fun interface ActivityProvider {
    fun provide(activity: Activity): Presenter
}
