/*
 * Binding draws nothing; it only cancels, through the model, any image request held for the given
 * landscape item.
 */
package app.landscape.ui2

import android.view.View
import app.callback2.ImageRequestListener
import app.organizer.CategoryViewItem
import app.organizer.LandscapeViewItem

class LandscapeCategoryViewHolder(itemView: View, private val model: ImageRequestListener) : CategoryViewHolder(itemView) {
    override fun bindItem(position: Int, item: CategoryViewItem, landscapeItem: LandscapeViewItem) {
        model.cancel(landscapeItem)
    }
}
