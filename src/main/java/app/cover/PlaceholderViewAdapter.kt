package app.cover

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import yo.app.R

/**
 * Blank rows of the comments placeholder height that fill the card while its comments load.
 */
class PlaceholderViewAdapter : RecyclerView.Adapter<PlaceholderHolder>() {
    private var count = 0

    fun setCount(count: Int) {
        this.count = count
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = count

    // The card's adapters share stable ids, so the placeholders take negative ones.
    override fun getItemId(position: Int): Long = -1L - position

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceholderHolder {
        val view = View(parent.context)
        val height = parent.resources.getDimensionPixelSize(R.dimen.comments_placeholder_height)
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        return PlaceholderHolder(view)
    }

    override fun onBindViewHolder(holder: PlaceholderHolder, position: Int) {
        holder.bind()
    }
}
