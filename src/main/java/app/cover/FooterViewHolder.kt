/*
 * Base for footer rows; FooterAdapter calls bind on every bind pass.
 */
package app.cover

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bind()
}
