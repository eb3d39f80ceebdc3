package popup

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import app.landscape.MenuItem2

/**
 * Rows of a popup menu: each item's emoji, when it has one, before its label.
 */
class PopupMenuAdapter(context: Context, items: List<MenuItem2>) :
    ArrayAdapter<MenuItem2>(context, android.R.layout.simple_list_item_1, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent) as TextView
        val item = getItem(position)!!
        view.text = listOfNotNull(item.emoji, item.label).joinToString(" ")
        return view
    }
}
