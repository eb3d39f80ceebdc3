package yo.widget.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text with a small box of a colour before it, as the widget colour choices show.
 */
class ColorBoxTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {
    private val box = GradientDrawable()

    init {
        val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics).toInt()
        box.setSize(size, size)
        box.setStroke(1, -0x777778)
        compoundDrawablePadding = size / 2
        setCompoundDrawablesRelativeWithIntrinsicBounds(box, null, null, null)
    }

    fun setBoxColor(color: Int) {
        box.setColor(color)
        invalidate()
    }
}
