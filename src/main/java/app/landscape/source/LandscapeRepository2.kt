package app.landscape.source

import app.organizer.CategoryViewItem

/**
 * A source of organizer categories: each repository appends its own to the list built so far.
 */
interface LandscapeRepository2 {
    fun addCategories(list: MutableList<CategoryViewItem>): List<CategoryViewItem> = composeItemList(list)

    fun composeItemList(itemList: MutableList<CategoryViewItem>): List<CategoryViewItem> = itemList
}
