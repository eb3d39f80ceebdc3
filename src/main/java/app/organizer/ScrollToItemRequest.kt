package app.organizer

/**
 * Asks the organizer to scroll to the selected item of a category, and to the category itself
 * (centered or at the bottom of the screen). A new request scrolls at once, an older one after
 * the next layout.
 */
class ScrollToItemRequest(@JvmField val categoryId: String, @JvmField val selectedIndex: Int) {
    @JvmField
    var isNew = true

    @JvmField
    var scrollToCategory = false

    @JvmField
    var center = false

    override fun toString(): String =
        "ScrollToItemRequest(categoryId=$categoryId, selectedIndex=$selectedIndex, isNew=$isNew, scrollToCategory=$scrollToCategory, center=$center)"
}
