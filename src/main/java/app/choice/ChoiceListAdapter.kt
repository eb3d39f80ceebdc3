/*
 * Renders ChoiceItems as rows with a title, an optional HTML description and a radio button that
 * mirrors the item's isChecked flag. getView inflates the choice_item layout itself and reuses
 * convertView when one is given. selectItem moves the check mark by rewriting every item's flag
 * and then asking the list to redraw.
 */
package app.choice

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.TextView
import yo.app.R.dimen as DimenIds
import yo.app.R.layout as LayoutIds
import yo.app.R.id as ViewIds
import model.ChoiceItem

class ChoiceListAdapter(context: Context, resource: Int, myItems: List<ChoiceItem>) : ArrayAdapter<ChoiceItem>(context, resource, myItems) {
    private val items: List<ChoiceItem> = myItems

    /**
     * An index outside the list, such as -1, leaves every item unchecked.
     */
    fun selectItem(index: Int) {
        var i: Int = 0
        val l: Int = items.size
        while (i < l) {
            items.get(i).isChecked = (i == index)
            i = i + 1
        }
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var v: View? = convertView
        if (v == null) {
            val inflater: LayoutInflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            v = inflater.inflate(LayoutIds.choice_item, parent, false)
        }
        // Padding is applied on every bind, so recycled rows get the same padding as new ones.
        val paddingLeft: Int = getContext().getResources().getDimensionPixelSize(DimenIds.padding_start)
        val paddingRight: Int = getContext().getResources().getDimensionPixelSize(DimenIds.padding_end)
        val paddingVertical: Int = getContext().getResources().getDimensionPixelSize(DimenIds.padding_vertical)
        v.setPadding(paddingLeft, paddingVertical, paddingRight, paddingVertical)
        val item: ChoiceItem = checkNotNull(getItem(position))
        var title: TextView = v.findViewById(ViewIds.title) as TextView
        title.setText(item.title)
        // A null description becomes an empty string for Html.fromHtml, and the view is hidden
        // when the description is null or empty.
        var description: String = if (item.description == null) "" else item.description.toString()
        val descriptionView: TextView = v.findViewById(ViewIds.description) as TextView
        descriptionView.setText(Html.fromHtml(description))
        descriptionView.setVisibility(if (TextUtils.isEmpty(item.description)) View.GONE else View.VISIBLE)
        val radioButton = v.findViewById<RadioButton>(ViewIds.radio)
        radioButton.setChecked(item.isChecked)
        // The radio button is for display only; because it is neither clickable nor focusable,
        // taps reach the list row instead.
        radioButton.setClickable(false)
        radioButton.setFocusable(false)
        v.setTag(item)
        return v
    }
}
