/*
 * A header row in the provider list, titled at construction and carrying a subtitle and a
 * selection flag.
 */
package weather.settings

class HeaderItem(title: String, tag: String) : ProviderItem(ItemType.TYPE_HEADER, tag) {
    var subtitle: String = ""
    var selected: Boolean = false

    init {
        setTitle(title)
    }
}
