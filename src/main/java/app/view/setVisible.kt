package app.view

import android.view.View
import ui.ViewUtils

/**
 * Shows the view, or hides it with GONE.
 */
fun View.setVisible(visible: Boolean) = ViewUtils.setVisible(this, visible)
