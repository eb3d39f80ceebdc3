/*
 * Supplies the category item with id "create_landscape"; each read of instance builds a new
 * CategoryViewItem through invoke.
 */
package app.landscape.source

import app.organizer.CategoryViewItem

internal object CreateLandscapeItemProvider: () -> CategoryViewItem{
    val instance: CategoryViewItem
        get() = invoke()

    override fun invoke(): CategoryViewItem {
        return CategoryViewItem("create_landscape", "Create landscape from your photo")
    }
}
