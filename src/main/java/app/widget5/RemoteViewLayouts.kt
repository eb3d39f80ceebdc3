/*
 * Sets properties on views inside RemoteViews, through named view setters or dedicated RemoteViews
 * calls. Every public method is static for Java callers.
 */
package app.widget5

import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

object RemoteViewLayouts {

    @JvmStatic
    fun setBackgroundColor(rv: RemoteViews, viewId: Int, color: Int) {
        setRemoteInt(rv, viewId, "setBackgroundColor", color)
    }

    @JvmStatic
    fun setOpaqueColorFilter(rv: RemoteViews, viewId: Int, color: Int) {
        // Setting the top byte makes the color fully opaque: 0x00FF0000 becomes 0xFFFF0000 before
        // it reaches setColorFilter.
        setRemoteInt(rv, viewId, "setColorFilter", color or -0x1000000)
    }

    @JvmStatic
    fun setColorFilter(rv: RemoteViews, viewId: Int, color: Int) {
        setRemoteInt(rv, viewId, "setColorFilter", color)
    }

    /**
     * Only the left and right margins are set, both in pixels.
     */
    @JvmStatic
    fun setLayoutMargins(remoteViews: RemoteViews, viewId: Int, margin: Float) {
        remoteViews.setViewLayoutMargin(viewId, RemoteViews.MARGIN_LEFT, margin, TypedValue.COMPLEX_UNIT_PX)
        remoteViews.setViewLayoutMargin(viewId, RemoteViews.MARGIN_RIGHT, margin, TypedValue.COMPLEX_UNIT_PX)
    }

    @JvmStatic
    fun setImageAlpha(rv: RemoteViews, viewId: Int, alpha: Int) {
        rv.setInt(viewId, "setImageAlpha", alpha)
    }

    @JvmStatic
    private fun setRemoteInt(views: RemoteViews, viewId: Int, methodName: String, value: Int) {
        views.setInt(viewId, methodName, value)
    }

    @JvmStatic
    fun setTextSizePx(rv: RemoteViews, viewId: Int, size: Int) {
        rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, size.toFloat())
    }

    @JvmStatic
    fun setTextSizeDip(rv: RemoteViews, viewId: Int, size: Int) {
        rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_DIP, size.toFloat())
    }

    @JvmStatic
    fun setVisible(remoteViews: RemoteViews, viewId: Int, visible: Boolean) {
        // GONE frees the view's space in the layout; setVisibleOrInvisible uses INVISIBLE, which
        // keeps that space.
        remoteViews.setViewVisibility(viewId, if (visible) View.VISIBLE else View.GONE)
    }

    @JvmStatic
    fun setVisibleOrInvisible(remoteViews: RemoteViews, viewId: Int, visible: Boolean) {
        remoteViews.setViewVisibility(viewId, if (visible) View.VISIBLE else View.INVISIBLE)
    }
}
