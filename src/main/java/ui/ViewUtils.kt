package ui

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

/**
 * Android view helpers: visibility, inflaters and one-shot layout callbacks.
 */
object ViewUtils {
    /**
     * Shows the view, or hides it with GONE so it takes no space.
     */
    @JvmStatic
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    @JvmStatic
    fun setShown(view: View, visible: Boolean) = setVisible(view, visible)

    @JvmStatic
    fun setVisibleOrGone(view: View, visible: Boolean) = setVisible(view, visible)

    /**
     * Hides the view with INVISIBLE, so it keeps its space.
     */
    @JvmStatic
    fun setVisibleOrInvisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    @JvmStatic
    fun isVisible(view: View): Boolean = view.visibility == View.VISIBLE

    /**
     * True when the view and all its ancestors are visible and part of it is on screen.
     */
    @JvmStatic
    fun isShownOnScreen(view: View): Boolean = view.isShown && view.getGlobalVisibleRect(android.graphics.Rect())

    @JvmStatic
    fun inflaterFrom(view: View): LayoutInflater = LayoutInflater.from(view.context)

    @JvmStatic
    fun inflaterOf(view: View): LayoutInflater = inflaterFrom(view)

    @JvmStatic
    fun inflaterFor(view: View): LayoutInflater = inflaterFrom(view)

    @JvmStatic
    fun inflater(view: View): LayoutInflater = inflaterFrom(view)

    @JvmStatic
    fun getLayoutInflater(view: View): LayoutInflater = inflaterFrom(view)

    @JvmStatic
    fun getDrawable(view: View, resId: Int): Drawable? = ContextCompat.getDrawable(view.context, resId)

    @JvmStatic
    fun setBold(view: TextView, isBold: Boolean) {
        view.setTypeface(Typeface.create(view.typeface, if (isBold) Typeface.BOLD else Typeface.NORMAL))
    }

    @JvmStatic
    fun setSelectable(view: TextView, selectable: Boolean) {
        view.setTextIsSelectable(selectable)
    }

    /**
     * Runs the callback once the view is laid out: at once if it already is and no new layout is
     * pending, else after its next layout.
     */
    @JvmStatic
    fun runAfterLayout(view: View, callback: () -> Unit) {
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) {
            callback()
            return
        }
        view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                v.removeOnLayoutChangeListener(this)
                callback()
            }
        })
    }

    @JvmStatic
    fun onLayout(view: View, callback: () -> Unit) = runAfterLayout(view, callback)
}
