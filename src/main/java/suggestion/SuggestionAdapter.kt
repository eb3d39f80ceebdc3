/*
 * Binds the rows of a SuggestionItemsProvider into a RecyclerView and turns the user's touches
 * into SearchItemCallback signals. The provider is read on each count and bind; clearItems drops
 * it, which empties the list.
 */
package suggestion

import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ads.NativeBannerController
import app.state.LocationListItem
import yo.app.R

/**
 * Shows the suggestion rows as text with a drag handle at the end; a tap selects the row, a long
 * press asks for its action (the location's properties), a touch on the handle starts its drag.
 */
class SuggestionAdapter(
    private val callback: SearchItemCallback,
    private val bannerController: NativeBannerController,
    private var provider: SuggestionItemsProvider?
) : RecyclerView.Adapter<SuggestionAdapter.ViewHolder>() {

    /** Called when a row's drag handle is touched down. */
    var onViewHolderBound: ((ViewHolder) -> Unit)? = null

    class ViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView) {
        fun highlight(value: Boolean) {
            textView.setBackgroundColor(if (value) Color.LTGRAY else Color.TRANSPARENT)
        }
    }

    fun clearItems() {
        provider = null
        notifyDataSetChanged()
    }

    /**
     * Zero rows once clearItems has dropped the provider.
     */
    override fun getItemCount(): Int = provider?.getItems()?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = TextView(parent.context)
        view.setPadding(32, 24, 32, 24)
        // The handle is a relative end drawable, so it sits on the left in right-to-left layouts;
        // totalPaddingEnd covers it plus the end padding.
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.drag_handle, 0)
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Rows are bound only while getItemCount is above zero, so the provider is set here.
        val item = checkNotNull(provider).getItems()[position]
        holder.textView.text = if (item is LocationListItem) {
            if (item.region.isEmpty()) item.name else item.name + ", " + item.region
        } else item.toString()
        holder.itemView.setOnClickListener { callback.itemSelected.dispatch(item) }
        holder.itemView.setOnLongClickListener {
            // The position is read when the press happens, not at bind time, because dragging can
            // move the row.
            callback.itemPair.dispatch(ItemSelection(holder.bindingAdapterPosition, item))
            true
        }
        holder.itemView.setOnTouchListener { view, event ->
            val x = if (view.layoutDirection == View.LAYOUT_DIRECTION_RTL) view.width - event.x else event.x
            // With totalPaddingEnd 80, a down at x 320 or more is on the handle.
            val onHandle = event.actionMasked == MotionEvent.ACTION_DOWN && x >= view.width - holder.textView.totalPaddingEnd
            if (onHandle) onViewHolderBound?.invoke(holder)
            // True consumes the down on the handle, so that touch starts no tap or long press.
            onHandle
        }
    }
}
