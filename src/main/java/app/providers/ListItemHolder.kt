/*
 * Defines a RecyclerView holder with an abstract bind(position, item). The factory create returns
 * an anonymous holder whose bind forwards every call to the given lambda, together with that
 * holder's itemView.
 */
package app.providers

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import weather.settings.ProviderItem

abstract class ListItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(position: Int, item: ProviderItem)

    companion object factory {
        fun create(itemView: View, onBind: (position: Int, item: ProviderItem, itemView: View) -> Unit): ListItemHolder {
            return object : ListItemHolder(itemView) {
                override fun bind(position: Int, item: ProviderItem) {
                    onBind(position, item, itemView)
                }
            }
        }
    }
}
