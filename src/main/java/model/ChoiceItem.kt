package model

/**
 * One option of a single-choice list.
 */
class ChoiceItem(val id: String, val title: String) {
    var description: String? = null
    var isChecked = false
}
