/*
 * A full-size overlay that inflates a progress layout with a message and a cancel button, and
 * stops touches from reaching views beneath it. Touches inside the cancel button's visible bounds
 * pass through to the button, whose click dispatches onCancel. All other touches are intercepted
 * and consumed here. setText updates the message, setCancelable shows or hides the button, and
 * onCancel listeners are dropped when the view is detached.
 */
package yo.lib.android.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import yo.app.R
import i18n.Strings as Translator
import app.event.Signal

class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle), View.OnTouchListener {
    @JvmField
    var onCancel = Signal<Any?>()

    private lateinit var progressText: TextView

    private val cancelButtonRect = Rect()
    private lateinit var cancelButton: Button

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Every onCancel listener is removed here, so a view attached again needs its listeners
        // added anew.
        onCancel.removeAll()
    }

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        // eat all events so no clicking is possible
        return true
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Returns false only for touches inside the button's visible bounds, letting them reach
        // the button; all other touches go to onTouchEvent.
        cancelButton.getGlobalVisibleRect(cancelButtonRect)
        return !cancelButtonRect.contains(ev.rawX.toInt(), ev.rawY.toInt())
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Consuming every touch that reaches the overlay keeps views beneath it from receiving it.
        return true
    }

    init {
        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.progress_view, this, true)
        setOnTouchListener(this)
        setBackgroundColor(ContextCompat.getColor(context, R.color.progress_background))
        progressText = findViewById(R.id.progress_text)
        cancelButton = findViewById(R.id.cancel_button)
        // The button label is looked up in the translation table.
        cancelButton.text = Translator.translate("Cancel")
        cancelButton.isClickable = true
        cancelButton.setOnClickListener { onCancel.dispatch() }
    }

    fun setText(value: String?) {
        progressText.text = value
    }

    fun setCancelable(value: Boolean) {
        cancelButton.visibility = if (value) VISIBLE else GONE
        // Setting the listener again replaces the one from init with one that does the same.
        cancelButton.setOnClickListener { onCancel.dispatch() }
    }
}
