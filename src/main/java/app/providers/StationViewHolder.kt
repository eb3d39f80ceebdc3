/*
 * Fills a station row with a summary line of name, description and formatted distance, current
 * weather or a progress indicator, a radio button, a lock mark and a status icon. buildSummary
 * writes into a SpannableStringBuilder owned by the caller, and bind reuses summaryText for that.
 * Taps on the row and on the radio button both go to onItemClick, with the adapter position read
 * at tap time. The radio's checked state comes only from the item at bind.
 */
package app.providers

import yo.app.R
import android.annotation.SuppressLint
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import ui.ViewUtils
import units.UnitSystems
import weather.settings.ProviderItem
import weather.settings.StationItem
import widget.icon.WidgetIconHelper
import yo.lib.mp.model.YoModel

class StationViewHolder(itemView: View) : TitleSummaryHolder(itemView) {
    companion object StationSummaryFormatter {
        // Builds "name description - distance", with the description in bold for favorites
        fun buildSummary(stringBuilder: SpannableStringBuilder, item: StationItem): CharSequence {
            stringBuilder.clear()
            val name = item.name
            if (name != null) {
                stringBuilder.append(name)
            }
            val description = item.description
            if (description != null) {
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append(" ")
                }
                stringBuilder.append(description)
                if (item.favorite) {
                    // The bold span is measured back from the end, so it covers exactly the
                    // description just appended.
                    stringBuilder.setSpan(
                        StyleSpan(Typeface.BOLD),
                        stringBuilder.length - description.length, stringBuilder.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            if (!item.distance.isNaN()) {
                val d = UnitSystems.formatValue("distance", item.distance * 1000, true)
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append(" - ")
                }
                stringBuilder.append(d)
            }
            return stringBuilder
        }
    }

    /**
     * Reused across binds; buildSummary clears it before writing.
     */
    private val summaryText: SpannableStringBuilder = SpannableStringBuilder()
    var onItemClick: ((position: Int) -> Unit)? = null

    /**
     * Returning true consumes every touch, so the radio never toggles on its own and only reflects
     * item.isChecked after a rebind; onItemClick fires once, on ACTION_UP.
     */
    private fun handleRadioTouch(view: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            onItemClick?.invoke(bindingAdapterPosition)
        }
        return true
    }

    /**
     * Each of these getters calls findViewById on every access; nothing is cached.
     */
    private val iconView: ImageView
        get() = itemView.findViewById(R.id.icon)
    private val lockedView: View
        get() = itemView.findViewById(R.id.locked)
    private val progressView: View
        get() = itemView.findViewById(R.id.progress)
    private val radioButton: RadioButton
        get() = itemView.findViewById(R.id.radio)
    private val temperatureView: TextView
        get() = itemView.findViewById(R.id.temperature)
    private val weatherIconView: ImageView
        get() = itemView.findViewById(R.id.weather_icon)

    private fun handleItemClick(view: View?) {
        onItemClick?.invoke(bindingAdapterPosition)
    }

    private fun bindSummary(item: StationItem) {
        summaryText.clear()
        buildSummary(summaryText, item)
    }

    /**
     * isLocked true picks radio_checked, and false picks radio_unchecked.
     */
    private fun selectIconRes(isLocked: Boolean): Int {
        return if (isLocked) R.drawable.radio_checked else R.drawable.radio_unchecked
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun bind(position: Int, item: ProviderItem) {
        super.bind(position, item)
        val stationItem = item as StationItem
        bindSummary(stationItem)
        val hasSummary = summaryText.isNotEmpty()
        ViewUtils.setVisible(getSummaryView(), hasSummary)
        if (hasSummary) {
            getSummaryView().text = summaryText
        }
        val weather = stationItem.weather
        // Progress shows while weather is null, and temperature and weather icon only when the
        // temperature is not blank, so weather with a blank temperature hides all three.
        val isCurrentTemperature = !weather?.temperature.isNullOrBlank()
        ViewUtils.setVisible(progressView, stationItem.weather == null)
        ViewUtils.setVisible(temperatureView, isCurrentTemperature)
        ViewUtils.setVisible(weatherIconView, isCurrentTemperature)
        stationItem.weather?.let {
            temperatureView.text = it.temperature
            // The drawable id is the helper's base iconRes plus the item's iconCode.
            weatherIconView.setImageResource(WidgetIconHelper.instance.iconRes + it.iconCode)
        }
        radioButton.isChecked = item.isChecked
        val onTouch = { view: View?, event: MotionEvent -> handleRadioTouch(view, event)}
        radioButton.setOnTouchListener(onTouch)
        itemView.setOnClickListener{ handleItemClick(it) }
        // The lock mark shows for isAeris items unless the license manager reports unlimited.
        val locked = item.isAeris && !YoModel.licenseManager.isUnlimited
        ViewUtils.setVisible(lockedView, locked)
        // The icon follows isSelected, whereas the radio follows isChecked.
        val iconRes = selectIconRes(item.isSelected)
        val drawable = ViewUtils.getDrawable(itemView, iconRes)
        iconView.setImageDrawable(drawable)
    }
}
