/*
 * Activity extensions that toggle lock-screen behaviour (keyguard dismissal, showing over the lock
 * screen, turning the screen on) and open a URI. Each toggle uses the Activity API on newer
 * platform levels and falls back to the deprecated window flag on older ones.
 */
@file:JvmName("WindowFlagsKt")

package app.display

import android.app.Activity
import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.WindowManager
import android.widget.Toast
import app.core2.CrashReporter
import i18n.Strings

fun Activity.dismissKeyguard() {
    // From API 26 the keyguard manager is asked to dismiss, with no callback for the outcome;
    // older releases set the window flag instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        keyguardManager.requestDismissKeyguard(this, null)
    } else {
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
    }
}

fun Activity.disableShowWhenLocked() {
    // setShowWhenLocked and setTurnScreenOn exist only from API 27, one level above
    // requestDismissKeyguard.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(false)
    } else {
        @Suppress("DEPRECATION")
        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }
}

fun Activity.enableShowWhenLocked() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(true)
    } else {
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    }
}

fun Activity.disableTurnScreenOn() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setTurnScreenOn(false)
    } else {
        @Suppress("DEPRECATION")
        window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
}

fun Activity.enableTurnScreenOn() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setTurnScreenOn(true)
    } else {
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
}

fun Activity.openUri(uri: Uri) {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = uri
    // NEW_TASK lets the viewer open as its own task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(intent)
    } catch (t: ActivityNotFoundException) {
        Toast.makeText(this, Strings.localize("Error"), Toast.LENGTH_SHORT).show()
        CrashReporter.recordException(t)
    }
}

fun Activity.clearDismissKeyguardFlag() {
    // Clears only the window flag, which dismissKeyguard sets only below API 26.
    window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
}
