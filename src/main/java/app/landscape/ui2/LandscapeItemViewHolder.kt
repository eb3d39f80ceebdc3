/*
 * Holder contract for rows bound from a category item alone.
 */
package app.landscape.ui2

import android.view.View
import app.organizer.CategoryViewItem

abstract class LandscapeItemViewHolder(itemView: View) : BaseViewHolder(itemView) {
    abstract fun bindItem(position: Int, item: CategoryViewItem)
}
