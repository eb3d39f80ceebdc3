package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import properties.PropertyItem
import yo.app.R

/**
 * Shows property items in a list, each as its label over its value, in rows of [layoutId]
 * (with a title and a summary text view).
 */
class PropertyAdapter(context: Context, private val layoutId: Int, items: List<PropertyItem>) :
    ArrayAdapter<PropertyItem>(context, layoutId, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(layoutId, parent, false)
        val item = getItem(position)
        view.findViewById<TextView>(R.id.title).text = item?.label
        view.findViewById<TextView>(R.id.summary).text = item?.value
        return view
    }
}
