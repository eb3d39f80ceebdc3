/*
 * Gives the view at the adapter's last position a bottom offset equal to the double content
 * margin, read once at construction; every other view gets no bottom offset.
 */
package yo.lib.android.view

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import yo.app.R

/**
 * Leaves a content margin below the last item of a list.
 */
class BottomPaddingDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val padding = context.resources.getDimensionPixelSize(R.dimen.double_content_margin)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val count = parent.adapter?.itemCount ?: 0
        // With 5 items, only the view at adapter position 4 gets the padding.
        outRect.bottom = if (parent.getChildAdapterPosition(view) == count - 1) padding else 0
    }
}
