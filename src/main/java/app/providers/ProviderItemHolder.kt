/*
 * Binds a selectable provider row on top of the title and summary binding. It shows a progress
 * view while the item has no weather, and a temperature label and icon once a label exists. Both
 * the radio button and the row report clicks through one position listener, reading the holder's
 * layout position at click time.
 */
package app.providers

import yo.app.R
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import app.core2.CrashReporter
import ui.ViewUtils
import weather.settings.WeatherItem2
import widget.icon.WidgetIconHelper

class ProviderItemHolder(itemView: View) : TitleSummaryHolder(itemView) {

    /**
     * This stays null until setOnPositionClickListener is called. Until then, clicks do nothing.
     */
    private var onPositionClickListener: ((Int) -> Unit)? = null

    override fun bindItem(position: Int, item: WeatherItem2) {
        super.bindItem(position, item)
        val weather = item.weather
        val label = weather?.label

        val hasLabel = !label.isNullOrBlank()
        // Progress is visible exactly when weather is null. Temperature and icon are visible only
        // for a non-blank label.
        ViewUtils.setVisible(getProgressView(), weather == null)
        ViewUtils.setVisible(getTemperatureView(), hasLabel)
        ViewUtils.setVisible(getIconView(), hasLabel)
        if (hasLabel && weather != null) {
            val view = getTemperatureView()
            ViewUtils.setVisible(view, hasLabel)
            view.text = label ?: ""
            // The icon id is an offset from a base resource, so iconIndex 3 selects base + 3. Icon
            // resources must therefore be consecutive ids.
            getIconView().setImageResource(WidgetIconHelper.getIconRes() + weather.iconIndex)
        }
        // Listeners are reattached on every bind. Each lambda captures the current item and
        // holder.
        getRadioButton().setOnClickListener { view: View -> onRadioClick(this, item, view) }
        getRadioButton().isChecked = item.isSelected
        itemView.setOnClickListener { view: View -> onItemClick(this, view) }
    }

    private fun onRadioClick(holder: ProviderItemHolder, item: WeatherItem2, view: View) {
        // -1 means the holder has no position. In that case the item is recorded with an exception
        // instead of being reported as a click.
        if (holder.layoutPosition == -1) {
            val cr = CrashReporter
            cr.setString("providerListItem", item.toString())
            cr.recordException(RuntimeException("Invalid position index"))
        } else {
            holder.onPositionClickListener?.invoke(holder.layoutPosition)
        }
    }

    private fun onItemClick(holder: ProviderItemHolder, view: View) {
        holder.onPositionClickListener?.invoke(holder.layoutPosition)
    }

    private fun getProgressView(): View = itemView.findViewById(R.id.progress)

    private fun getRadioButton(): RadioButton = itemView.findViewById(R.id.radio)

    private fun getTemperatureView(): TextView = itemView.findViewById(R.id.temperature)

    private fun getIconView(): ImageView = itemView.findViewById(R.id.weather_icon)

    fun setOnPositionClickListener(listener: ((Int) -> Unit)?) {
        onPositionClickListener = listener
    }
}
