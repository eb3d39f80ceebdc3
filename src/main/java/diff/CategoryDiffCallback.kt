package diff

import androidx.recyclerview.widget.DiffUtil
import app.organizer.CategoryViewItem

/**
 * The changes between two states of one category's landscape list: items are matched by their
 * landscape id.
 */
class CategoryDiffCallback(private val old: CategoryViewItem, private val new: CategoryViewItem) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = old.items.size

    override fun getNewListSize(): Int = new.items.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        old.items[oldItemPosition].landscapeId == new.items[newItemPosition].landscapeId

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        old.items[oldItemPosition] == new.items[newItemPosition]
}
