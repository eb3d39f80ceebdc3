/*
 * Holder contract for rows bound from a category item together with a landscape item.
 */
package app.landscape.ui2

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem

abstract class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bindItem(position: Int, item: CategoryViewItem, landscapeItem: LandscapeViewItem)
}
