/*
 * Per-category state: whether it is selected or loaded, and a selected index that starts at -1,
 * before any item.
 */
package app.organizer

class LandscapeCategoryState(@JvmField var categoryId: String) {
    @JvmField
    var selected = false
    @JvmField
    var loaded = false
    @JvmField
    var selectedIndex = -1

    override fun toString(): String {
        return "LandscapeCategoryState: ${this.categoryId}"
    }
}
