/*
 * Supplies a RecyclerView with exactly one header item, whose view and holder are created once and
 * never recycled. onBindViewHolder inflates the header content only on the first bind. reset
 * clears that flag and notifies position 0, so the next bind inflates the content again.
 */
package app.cover

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import yo.app.R.layout as ThumbnailLayouts
import ui.ViewUtils

class ShareHeaderAdapter(private val viewHolderCallback: ShareHeaderHolder.HeaderCallback): RecyclerView.Adapter<ShareHeaderHolder>() {

    private var holder: ShareHeaderHolder? = null
    private var headerView: View? = null
    /**
     * Guards onBindViewHolder so the header is inflated once per reset; later rebinds leave the
     * view as it is.
     */
    private var bound = false

    override fun onBindViewHolder(holder: ShareHeaderHolder, position: Int) {
        if (bound) return
        bound = true
        holder.inflateHeader()
    }

    /**
     * Later calls return the same holder, whatever the parent or viewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareHeaderHolder {
        // The single header view is inflated once and reused
        if (headerView == null) {
            val layoutId = ThumbnailLayouts.share_header
            val view = ViewUtils.inflaterOf(parent).inflate(layoutId, parent, false)
            headerView = view
            val newHolder = ShareHeaderHolder(checkNotNull(view), viewHolderCallback)
            // Not recyclable, so the pool never hands this holder out for another item.
            newHolder.setIsRecyclable(false)
            holder = newHolder
        }
        return checkNotNull(holder)
    }

    /**
     * Detaching the callback stops a recycled holder from reporting newly inflated headers.
     */
    override fun onViewRecycled(holder: ShareHeaderHolder) {
        holder.setCallback(null)
        super.onViewRecycled(holder)
    }

    fun reset() {
        bound = false
        // The Unit payload marks a partial change at position 0; onBindViewHolder ignores payloads
        // and inflates again because bound is now false.
        notifyItemChanged(0, Unit)
    }

    override fun getItemCount() = 1

    /**
     * Ids equal positions, so the only item always has id 0.
     */
    override fun getItemId(position: Int) = position.toLong()
}
