package app.lang

import android.content.Intent
import core.AppHolder

/**
 * Starts the app's screens anew (its launch activity in a fresh task), so that a locale set while
 * it runs shows everywhere.
 */
object AppStartup {
    fun restart() {
        val context = AppHolder.instance.androidContext
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
    }
}
