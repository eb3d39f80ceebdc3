/*
 * Drives a RecyclerView of provider settings rows held in the mutable stations list, where each
 * item's type ordinal picks which kind of holder onCreateViewHolder builds. Each row is filled by
 * its holder's bind, after which onStationBound is told about the item. User actions leave through
 * the nullable callback fields. Provider rows move the single checked mark through selectItem,
 * while station, retry, link and header-button taps are passed straight to the caller. Callers
 * append rows with addStations and refresh one row, matched by identity, with
 * notifyStationChanged.
 */
package app.providers

import yo.app.R
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView
import ui.ViewUtils
import weather.settings.ErrorItem
import weather.settings.HeaderItem
import weather.settings.ItemType
import weather.settings.ProviderItem

class StationAdapter : RecyclerView.Adapter<ListItemHolder>() {

    /**
     * Receives the position of a newly checked provider row; only selectItem fires it.
     */
    var onStationSelected: ((Int) -> Unit)? = null
    /**
     * Invoked after every bind, including rebinds during scrolling, with the item just shown.
     */
    var onStationBound: ((ProviderItem) -> Unit)? = null
    var onRetryClick: (() -> Unit)? = null
    /**
     * Gets the station row's position; the adapter does not change any checked state for these
     * rows itself.
     */
    var onStationRadioClick: ((Int) -> Unit)? = null
    var onLinkClick: ((Int) -> Unit)? = null
    var onProviderClick: ((HeaderItem) -> Unit)? = null

    private val count: Int
        get() {
            return stations.size
        }
    /**
     * Backing data and also the source of view types; direct edits from outside need their own
     * notify calls.
     */
    val stations: MutableList<ProviderItem> = ArrayList()


    /**
     * Loading rows show a fixed layout, so there is nothing to fill in.
     */
    class LoadingViewHolder(itemView: View) : ListItemHolder(itemView) {
        override fun bind(position: Int, item: ProviderItem) {
            //do nothing
        }
    }

    // Moves the checked state from the previously checked item to the one at position
    private fun selectItem(position: Int) {
        // Tapping the row that is already checked does nothing and fires no callback.
        if (stations[position].isChecked) {
            return
        }
        var previousSelectedPosition = -1
        // Only the first checked item is found and cleared, so at most one mark moves per call.
        // Example: with item 2 checked and row 5 tapped, item 2 is unchecked, item 5 is checked,
        // rows 2 and 5 are redrawn and the callback gets 5.
        for ((index, item) in stations.withIndex()) {
            if (item.isChecked) {
                previousSelectedPosition = index
                break
            }
        }
        if (previousSelectedPosition != -1) {
            stations[previousSelectedPosition].isChecked = false
            notifyItemChanged(previousSelectedPosition)
        }
        stations[position].isChecked = true
        notifyItemChanged(position)
        if (position >= 0) {
            onStationSelected?.invoke(position)
        }
    }

    fun addStations(items: List<ProviderItem>) {
        // Appends after the existing rows, then redraws the whole list rather than only the
        // inserted range.
        stations.addAll(items)
        notifyDataSetChanged()
    }

    fun indexOfStation(station: ProviderItem): Int {
        var index = 0
        for (item in stations) {
            // Matches by reference, so an equal but distinct item is not found and the result is
            // -1.
            if (item === station) return index
            index++
        }
        return -1
    }

    override fun onBindViewHolder(holder: ListItemHolder, position: Int) {
        holder.bind(position, stations[position])
        // Runs after bind, so the listener sees a row that is already populated.
        onStationBound?.invoke(stations[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItemHolder {
        // viewType is the ordinal returned by getItemViewType; any ordinal not listed here throws
        // Error.
        return when (viewType) {
            ItemType.TYPE_PROVIDER.ordinal -> {
                ProviderItemHolder(ViewUtils.inflaterFrom(parent).inflate(R.layout.provider, parent, false))
                    .also {
                        // Provider rows send taps to selectItem, which keeps only one row checked.
                        it.setOnPositionClickListener { position: Int -> selectItem(position) }
                    }
            }
            ItemType.TYPE_STATION.ordinal -> {
                StationViewHolder(ViewUtils.inflaterFrom(parent).inflate(R.layout.station, parent, false))
                    .also {
                        it.onItemClick = { position -> onStationRadioClick?.invoke(position) }
                    }
            }
            ItemType.TYPE_LOADING.ordinal -> {
                LoadingViewHolder(
                    ViewUtils.inflaterFrom(parent).inflate(R.layout.loading, parent, false)
                )
            }
            ItemType.TYPE_ERROR.ordinal -> {
                createErrorViewHolder(ViewUtils.inflaterFrom(parent).inflate(R.layout.error, parent, false))
            }
            ItemType.TYPE_HEADER.ordinal -> {
                val view = ViewUtils.inflaterFrom(parent).inflate(R.layout.header, parent, false)
                // Header rows have no holder class of their own; the lambda given to the factory
                // does all the binding.
                ListItemHolder.factory.create(view) { position, item, _ ->
                    val paddingStart = parent.context.resources.getDimensionPixelSize(R.dimen.padding_start)
                    val paddingEnd = parent.context.resources.getDimensionPixelSize(R.dimen.padding_large)
                    // Example: a header at position 0 gets padding_large on top, and any later
                    // header gets padding_small; bottom padding is always 0.
                    val paddingTop =
                        if (position == 0) parent.context.resources.getDimensionPixelSize(R.dimen.padding_large)
                        else parent.context.resources.getDimensionPixelSize(R.dimen.padding_small)
                    ViewCompat.setPaddingRelative(view, paddingStart, paddingTop, paddingEnd, 0)

                    val titleView = view.findViewById<TextView>(R.id.title)
                    titleView.setTypeface(Typeface.DEFAULT_BOLD)
                    // A non-header item here throws IllegalStateException.
                    check(item is HeaderItem)
                    titleView.text = item.description

                    val buttonView = view.findViewById<TextView>(R.id.button)
                    val providerItem = item as HeaderItem
                    // The underlined subtitle button is shown only for the selected provider, and
                    // only then gets the check icon tinted with the accent color.
                    ViewUtils.setVisible(buttonView, providerItem.selected)
                    val content = SpannableString(providerItem.subtitle)
                    content.setSpan(UnderlineSpan(), 0, content.length, 0)
                    buttonView.text = content
                    buttonView.setOnClickListener { onProviderClick?.invoke(item) }
                    if (providerItem.selected) {
                        TextViewCompat.setCompoundDrawablesRelative(
                            buttonView,
                            ContextCompat.getDrawable(view.context, R.drawable.ic_check),
                            null,
                            null,
                            null
                        )
                        buttonView.compoundDrawablePadding = view.context.resources
                            .getDimensionPixelSize(R.dimen.padding_large)
                        TextViewCompat.setCompoundDrawableTintList(
                            buttonView,
                            ColorStateList.valueOf(
                                ContextCompat.getColor(
                                    view.context,
                                    R.color.accent
                                )
                            )
                        )
                    }
                }
            }
            ItemType.TYPE_ADD_CUSTOM_WEATHER_STATION.ordinal -> {
                createAddCustomViewHolder(ViewUtils.inflaterFrom(parent).inflate(R.layout.add_custom, parent, false))
            }
            else -> {
                throw Error("Not implemented")
            }
        }
    }

    fun notifyStationChanged(item: ProviderItem) {
        // Items not in the list are ignored without a refresh.
        val index = indexOfStation(item)
        if (index == -1) {
            return
        }
        notifyItemChanged(index)
    }

    private fun createErrorViewHolder(itemView: View): ListItemHolder {
        return ListItemHolder.factory.create(itemView) { position, item, _ ->
            require(item is ErrorItem)
            val buttonView = itemView.findViewById<Button>(R.id.button)
            buttonView.setOnClickListener { onRetryClick?.invoke() }
            buttonView.text = item.buttonText
            itemView.findViewById<TextView>(R.id.message).text = item.description
        }
    }

    private fun createAddCustomViewHolder(itemView: View): ListItemHolder {
        return ListItemHolder.factory.create(itemView) { position, item, _ ->
            val linkView = itemView.findViewById<TextView>(R.id.link)
            val label = SpannableString(item.description)
            label.setSpan(UnderlineSpan(), 0, label.length, 0)
            linkView.text = label
            // The position is the one captured at bind time, not read when the click happens.
            linkView.setOnClickListener { onLinkClick?.invoke(position) }
        }
    }

    override fun getItemCount(): Int {
        return count
    }

    override fun getItemViewType(position: Int): Int {
        // The ItemType ordinal serves as the view type, so onCreateViewHolder must list every
        // ordinal that can appear here.
        return stations[position].type.ordinal
    }
}
