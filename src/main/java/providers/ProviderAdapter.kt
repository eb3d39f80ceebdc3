package providers

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.providers.ListItemHolder
import app.providers.ProviderItemHolder
import ui.ViewUtils
import weather.settings.ProviderItem2
import yo.app.R

/**
 * The list of weather providers to choose one from: a row a provider, with its sample weather;
 * a click reports the row's position.
 */
class ProviderAdapter : RecyclerView.Adapter<ListItemHolder>() {
    private var items: List<ProviderItem2> = emptyList()
    var onItemClick: ((Int) -> Unit)? = null

    fun setItems(items: List<ProviderItem2>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItemHolder {
        val holder = ProviderItemHolder(ViewUtils.inflaterFrom(parent).inflate(R.layout.provider, parent, false))
        holder.setOnPositionClickListener { position -> onItemClick?.invoke(position) }
        return holder
    }

    override fun onBindViewHolder(holder: ListItemHolder, position: Int) {
        holder.bind(position, items[position])
    }

    override fun getItemCount(): Int = items.size
}
