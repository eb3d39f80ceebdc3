package weather.settings

/**
 * A settings property row: its id, title, summary (value) and visibility.
 */
class PropertyState(@JvmField var visible: Boolean, @JvmField var id: Int, @JvmField var title: String) {
    @JvmField
    var summary: String? = null

    var value: String?
        get() = summary
        set(v) {
            summary = v
        }
    val label: String
        get() = title
}
