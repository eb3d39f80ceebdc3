package app.swipe

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/** Drag to move and swipe to remove for list rows; the handlers get the positions. */
class SwipeCallback : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
    private var onMove: ((Int, Int) -> Unit)? = null
    private var onSwipe: ((Int) -> Unit)? = null

    fun setOnMove(handler: (Int, Int) -> Unit) {
        onMove = handler
    }

    fun setOnSwipe(handler: (Int) -> Unit) {
        onSwipe = handler
    }

    /** The list starts a drag itself, from a row's handle; a long press is the row's own. */
    override fun isLongPressDragEnabled() = false

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        onMove?.invoke(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        onSwipe?.invoke(viewHolder.bindingAdapterPosition)
    }
}
