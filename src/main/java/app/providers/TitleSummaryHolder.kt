/*
 * Binds a row's title and optional summary. bind requires a WeatherItem2, throwing
 * IllegalStateException otherwise, and delegates to bindItem. Subclasses extend bindItem by
 * calling super first.
 */
package app.providers

import yo.app.R
import android.view.View
import android.widget.TextView
import ui.ViewUtils
import weather.settings.ProviderItem
import weather.settings.WeatherItem2

open class TitleSummaryHolder(itemView: View) : ListItemHolder(itemView) {

    override fun bind(position: Int, item: ProviderItem) {
        check(item is WeatherItem2)
        bindItem(position, item)
    }

    open fun bindItem(position: Int, item: WeatherItem2) {
        getTitleView().text = item.title
        val summary = item.summary
        val hasSummary = !summary.isNullOrEmpty()
        val summaryView = getSummaryView()
        // The summary is hidden when null or empty. Its text is still reset to "" so a recycled
        // view drops the old summary.
        ViewUtils.setVisible(summaryView, hasSummary)
        summaryView.text = item.summary ?: ""
    }

    protected fun getSummaryView(): TextView = itemView.findViewById(R.id.summary)
    protected fun getTitleView(): TextView = itemView.findViewById(R.id.title)
}
