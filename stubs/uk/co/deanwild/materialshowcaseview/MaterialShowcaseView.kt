// Stand-in for MaterialShowcaseView (uk.co.deanwild:materialshowcaseview), which no registry here
// serves: a plain overlay in the mask colour over the activity, with the content text, that a
// touch dismisses. It draws no cut-out around the target.
package uk.co.deanwild.materialshowcaseview

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

class MaterialShowcaseView(activity: Activity) : FrameLayout(activity) {
    var target: View? = null
    var shapePadding = 0
    var dismissOnTouch = false
    var targetTouchable = false
    var dismissOnTargetTouch = false
    var listener: IShowcaseListener? = null
    private val textView = TextView(activity).apply { setTextColor(Color.WHITE); gravity = Gravity.CENTER }

    init {
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        setOnClickListener { if (dismissOnTouch) hide() }
    }

    fun show(activity: Activity) {
        if (parent != null) return
        (activity.window.decorView as ViewGroup).addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        listener?.onShowcaseDisplayed(this)
    }

    /** As the library's, the showcase goes after the frame that hides it; then its listener hears of it. */
    fun hide() {
        val p = parent as? ViewGroup ?: return
        post {
            if (parent !== p) return@post
            p.removeView(this)
            listener?.onShowcaseDismissed(this)
        }
    }

    class Builder(activity: Activity) {
        private val view = MaterialShowcaseView(activity)

        fun setTarget(target: View) = apply { view.target = target }
        fun setContentText(text: CharSequence) = apply { view.textView.text = text }
        fun setMaskColour(color: Int) = apply { view.setBackgroundColor(color) }
        fun setDismissOnTouch(value: Boolean) = apply { view.dismissOnTouch = value }
        fun setTargetTouchable(value: Boolean) = apply { view.targetTouchable = value }
        fun setDismissOnTargetTouch(value: Boolean) = apply { view.dismissOnTargetTouch = value }
        fun setShapePadding(padding: Int) = apply { view.shapePadding = padding }
        fun setListener(listener: IShowcaseListener) = apply { view.listener = listener }
        fun build(): MaterialShowcaseView = view
    }
}
