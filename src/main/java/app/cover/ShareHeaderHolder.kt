/*
 * Inflates one of two header layouts into the holder's root container and tells a callback about
 * it. inflateHeader clears the container first. It picks the portrait layout on large screens, on
 * tablets or in portrait orientation, and the landscape layout otherwise, reading the orientation
 * on each call. setCallback swaps or clears the callback; with none set the header is still
 * inflated but nobody is notified.
 */
package app.cover

import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import yo.app.R.layout as ThumbnailLayouts
import core.AppHolder
import platform.FeatureFlags
import ui.ViewUtils

class ShareHeaderHolder(itemView: View, callback: HeaderCallback?): RecyclerView.ViewHolder(itemView) {
    private var callback: HeaderCallback? = callback
    /**
     * The context comes from the app component, not from itemView.
     */
    private val context: Context = AppHolder.app.getComponent().context
    private val isPortraitOrLargeScreen: Boolean
        get() = FeatureFlags.isLargeScreen() || FeatureFlags.isTablet() || context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    /**
     * itemView must be a ViewGroup or the cast throws ClassCastException. With attachToRoot true,
     * inflate adds the layout to the container and returns the container itself, so the callback
     * receives the container rather than the layout's root.
     */
    fun inflateHeader() {
        val container = itemView as ViewGroup
        // Clearing the old children keeps repeated calls after reset from stacking two headers.
        container.removeAllViews()
        val layoutId = if (isPortraitOrLargeScreen) {
            ThumbnailLayouts.header_portrait
        } else {
            ThumbnailLayouts.header_landscape
        }
        val view = ViewUtils.inflaterOf(container).inflate(layoutId, container, true)
        callback?.onHeaderInflated(view)
    }

    /**
     * Notified after each inflateHeader call while a callback is set.
     */
    interface HeaderCallback {
        fun onHeaderInflated(header: View)
    }

    fun setCallback(callback: HeaderCallback?) {
        this.callback = callback
    }
}
