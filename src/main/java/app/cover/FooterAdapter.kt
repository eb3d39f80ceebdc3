/*
 * Shows at most one footer row reflecting a RequestStatus: DEFAULT gives no rows, while any other
 * status gives one row whose view type is the status ordinal. onCreateViewHolder maps that ordinal
 * back, building a progress holder for PROGRESS and an error holder for ERROR, and throwing for
 * any other status. The retry listener is passed in when an error holder is created, so only
 * holders created after setRetryListener receive it.
 */
package app.cover

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.core2.logDebug
import app.state3.RequestStatus
import yo.app.R
import views.inflater

class FooterAdapter : RecyclerView.Adapter<FooterViewHolder>() {
    private var retryListener: ErrorViewHolder.RetryListener? = null
    private var state = RequestStatus.DEFAULT

    fun setRetryListener(retryListener: ErrorViewHolder.RetryListener?) {
        this.retryListener = retryListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder {
        logDebug("FooterViewAdapter", "onCreateViewHolder: state=$viewType")
        return when (RequestStatus.fromOrdinal(viewType)) {
            RequestStatus.PROGRESS ->
                BlankHeaderHolder(parent.inflater.inflate(R.layout.progress_item_layout, parent, false))
            RequestStatus.ERROR ->
                ErrorViewHolder(parent.inflater.inflate(R.layout.error_item_layout, parent, false), retryListener)
            else -> throw IllegalArgumentException("Not implemented")
        }
    }

    override fun onBindViewHolder(viewHolder: FooterViewHolder, position: Int) {
        viewHolder.bind()
    }

    override fun getItemCount(): Int {
        return if (state == RequestStatus.DEFAULT) 0 else 1
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return state.ordinal
    }

    fun setState(value: RequestStatus) {
        state = value
        notifyDataSetChanged()
    }
}
