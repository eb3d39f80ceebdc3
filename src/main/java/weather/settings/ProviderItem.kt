/*
 * A checkable row in a provider list, with a type, tag and description.
 */
package weather.settings

open class ProviderItem(val type: ItemType) {
    private var tag: String = ""
    var description: CharSequence? = null
    var checked = false
        /**
         * The JvmName renames keep these accessors from clashing on the JVM with isChecked() and
         * setChecked(Boolean).
         */
        @JvmName("assignChecked")
        set

    fun isChecked(): Boolean = checked

    var isChecked: Boolean
        @JvmName("getIsChecked")
        get() = checked
        @JvmName("setIsChecked")
        set(value) {
            checked = value
        }

    fun setChecked(value: Boolean) {
        checked = value
    }

    /**
     * A header's title is shown as its description.
     */
    fun setTitle(title: String) {
        description = title
    }

    constructor(type: ItemType, tag: String = "", description: String? = null) : this(type) {
        this.tag = tag
        this.description = description
    }
}
