/*
 * Wraps a PropertyView and a SwitchCompat, inflated from one layout, into a single row where a
 * click anywhere flips the switch. Each accessor looks its child up by id on every call instead of
 * caching it. The row forwards its checked state, listener, title, summary and enabled state
 * straight to those children.
 */
package yo.lib.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.CompoundButton
import android.widget.FrameLayout
import androidx.appcompat.widget.SwitchCompat
import yo.app.R.layout as LayoutResources
import yo.app.R.styleable as StyleableAttrs
import yo.app.R.id as ViewIds
import ui.ViewUtils

class YoSwitch @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    FrameLayout(context, attrs, defStyle) {
    /**
     * Initializes the view
     */
    private fun initialize(attrs: AttributeSet?, defStyle: Int) {
        val inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(LayoutResources.yo_switch, this, true)
        val array = context.obtainStyledAttributes(
            attrs, StyleableAttrs.PropertyView, defStyle, 0
        )
        val value = array.getBoolean(StyleableAttrs.YoSwitch_summaryVisible, true)
        array.recycle()
        getPropertyView().setSummaryVisible(value)
        // Setting isChecked on the toggle also fires any listener set through
        // setOnCheckedChangeListener when the state changes.
        setOnClickListener {
            getToggle().isChecked = !getToggle().isChecked
        }
    }

    /**
     * Enabled state goes to both children, so the toggle and its text look disabled together.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        getToggle().isEnabled = enabled
        getPropertyView().isEnabled = enabled
    }

    private fun getPropertyView(): PropertyView = findViewById(ViewIds.property)

    private fun getToggle(): SwitchCompat = findViewById(ViewIds.toggle)

    fun setSummary(summary: CharSequence?) {
        getPropertyView().setSummary(summary)
        // Visibility follows whether a summary was given: null passes false, and any other text,
        // even empty, passes true.
        ViewUtils.setVisible(getPropertyView().summary, summary != null)
    }

    val isChecked: Boolean
        get() = getToggle().isChecked

    fun setChecked(value: Boolean) {
        getToggle().isChecked = value
    }

    fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        getToggle().setOnCheckedChangeListener(listener)
    }

    fun setText(text: CharSequence?) {
        getPropertyView().setTitle(text)
    }

    init {
        initialize(attrs, defStyle)
    }
}
