/*
 * Supplies the category item with id "current"; each read of instance builds a new
 * CategoryViewItem through invoke.
 */
package app.landscape.source

import app.organizer.CategoryViewItem

internal object CurrentLandscapeItemProvider: () -> CategoryViewItem{
    val instance: CategoryViewItem
        get() = invoke()

    override fun invoke(): CategoryViewItem {
        return CategoryViewItem("current", "")
    }
}
