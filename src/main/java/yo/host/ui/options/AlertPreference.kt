/*
 * Shows a preference row with a message and one button labelled as opening notification settings;
 * the message can be set before or after the row is bound, and a tap on the button is passed to
 * the onButtonClick callback if one is set.
 */
package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import i18n.Strings
import yo.app.R

class AlertPreference : Preference {
  private var text: CharSequence = "[Some text here]"
  private var textView: TextView? = null
  @JvmField
  var onButtonClick: (() -> Unit)? = null

  constructor(context: Context) : this(context, null)

  constructor(context: Context, set: AttributeSet?) : super(context, set, 0)

  /**
   * Stores the text for later binds and updates the current view only when a row is already bound.
   */
  fun setText(value: CharSequence) {
    text = value
    textView?.text = value
  }

  override fun onBindViewHolder(holder: PreferenceViewHolder) {
    super.onBindViewHolder(holder)
    val view = holder.itemView
    textView = view.findViewById(R.id.text)
    textView?.text = text

    // button
    val button = view.findViewById<TextView>(R.id.button)
    button.text = Strings.format(
      "Open {0}",
      Strings.translate("Notification Settings")
    )
    button.setOnClickListener {
      onButtonClicked(this, it)
    }
    // Makes the row itself non-clickable, so only the button reacts to taps.
    view.isClickable = false
  }

  private fun onButtonClicked(preference: AlertPreference, view: View) {
    preference.onButtonClick?.invoke()
  }
}
