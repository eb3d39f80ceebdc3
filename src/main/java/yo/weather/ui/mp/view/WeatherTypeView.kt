/*
 * Compound view that inflates its layout into itself and shows an icon with a label, plus a
 * selector view that reflects focus and highlight state. Setting text or iconResId pushes the
 * value straight into the child views. setHighLighted activates the selector and switches the
 * label and icon between white bold and the label's inflated default colour with a plain typeface.
 */
package yo.weather.ui.mp.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import yo.app.R
import ui.ViewUtils

class WeatherTypeView @JvmOverloads constructor(
  context: Context,
  attributeSet: AttributeSet? = null,
  defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr) {

  var text: CharSequence = ""
    set(value) {
      textView.text = value
      field = value
    }

  var iconResId: Int = 0
    set(value) {
      iconView.setImageResource(value)
      field = value
    }

  /**
   * Looked up on every access rather than cached, and valid only after init has inflated the
   * layout.
   */
  @get:SuppressLint("WrongViewCast")
  private val textView: TextView get() {
    return findViewById(R.id.text)
  }

  private val iconView: ImageView get() {
    return findViewById(R.id.icon)
  }

  /**
   * Captured from the inflated label so that highlighting can be undone.
   */
  private var defaultTextColor: Int = 0

  @get:SuppressLint("WrongViewCast")
  private val selector get() = findViewById<View>(R.id.selector)

  init {
    View.inflate(context, R.layout.weather_type_view, this)
    setOnFocusChangeListener { _, hasFocus ->
      selector.isSelected = hasFocus
    }
    // Must run after inflation and before any highlight, since applyHighlight(false) restores this
    // colour.
    defaultTextColor = textView.currentTextColor
    ViewUtils.setBold(textView, isBold = false)
  }

  private fun applyHighlight(highlightIt: Boolean) {
    if (highlightIt) {
      textView.setTextColor(Color.WHITE)
      textView.typeface = Typeface.DEFAULT_BOLD
      iconView.setColorFilter(Color.WHITE)
    } else {
      textView.setTextColor(defaultTextColor)
      textView.typeface = Typeface.DEFAULT
      iconView.setColorFilter(0)
    }
  }

  /**
   * Activating the selector and restyling the children happen together, so the visual state always
   * matches the flag passed.
   */
  fun setHighLighted(active: Boolean) {
    selector.isActivated = active
    applyHighlight(active)
  }
}
