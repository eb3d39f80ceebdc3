/*
 * Plain RecyclerView holder whose bind method leaves its inflated view unchanged.
 */
package app.cover

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class PlaceholderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind() {
        // no implementation

    }
}
