package views

import android.view.View

/**
 * Enables the view and shows it at full opacity, or disables it and dims it.
 */
fun View.setActive(active: Boolean) {
    isEnabled = active
    alpha = if (active) 1f else 0.5f
}
