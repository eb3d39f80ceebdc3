/*
 * Inflates a title-and-summary layout into a vertical LinearLayout and exposes both text views
 * read-only. The init block binds title and summary before any setter can run, since both are
 * lateinit, and the summaryVisible attribute, true by default, sets the summary's starting
 * visibility.
 */
package yo.lib.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import yo.app.R.layout as LayoutResources
import yo.app.R.styleable as StyleableAttrs
import yo.app.R.id as ViewIds

class PropertyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    LinearLayout(context, attrs, defStyle) {
    lateinit var title: TextView
        private set
    lateinit var summary: TextView
        private set

    fun setTitle(title: CharSequence?) {
        this.title.text = title
    }

    fun setSummary(summary: CharSequence?) {
        this.summary.text = summary
    }

    /**
     * Left and right padding are kept, so 8 gives padding (left, 8, right, 8).
     */
    fun setTopBottomPadding(value: Int) {
        setPadding(paddingLeft, value, paddingRight, value)
    }

    fun setSummaryVisible(value: Boolean) {
        // GONE, so a hidden summary takes no layout space.
        summary.visibility = if (value) View.VISIBLE else View.GONE
    }

    /**
     * Initializes the view
     */
    private fun initialize(attrs: AttributeSet?, defStyle: Int) {
        orientation = VERTICAL
        val inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Attaching to this view lets the findViewById calls below find the inflated children.
        inflater.inflate(LayoutResources.property_view, this, true)
        title = findViewById(ViewIds.title)
        summary = findViewById(ViewIds.summary)
        val array = context.obtainStyledAttributes(
            attrs, StyleableAttrs.PropertyView, defStyle, 0
        )
        setSummaryVisible(array.getBoolean(StyleableAttrs.PropertyView_summaryVisible, true))
        array.recycle()
    }

    init {
        initialize(attrs, defStyle)
    }
}
