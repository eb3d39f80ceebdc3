/*
 * Base holder that exposes a fixed view-type number per subclass.
 */
package app.landscape.ui2

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract val viewType: Int
}
