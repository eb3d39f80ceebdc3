/*
 * Mutable holder for one menu entry, with public fields for Java callers. The three-argument
 * constructor makes a command item (type 0), and createSeparator makes type 1. anchor and offset
 * default to -1, and toString shows only the id.
 */
package app.landscape

class MenuItem2 {
    @JvmField var itemId: Int
    @JvmField var type: Int
    @JvmField var order: Int
    @JvmField var label: String?
    @JvmField var checked = false
    @JvmField var title: String? = null
    @JvmField var subtitle: String? = null
    /**
     * Starts false in both constructors, so callers must enable items explicitly.
     */
    @JvmField var enabled = false
    var anchor: Long = -1
    var offset: Long = -1
    var tag: String? = null
    @JvmField
    var emoji: String? = null

    constructor(itemId: Int, type: Int, order: Int, label: String?) {
        this.itemId = itemId
        this.type = type
        this.order = order
        this.label = label
    }

    constructor(itemId: Int, order: Int, label: String?) {
        // plain command item
        type = 0
        this.itemId = itemId
        this.order = order
        this.label = label
    }

    override fun toString(): String {
        return String.format("item id=" + itemId)
    }

    companion object {
        fun createSeparator(): MenuItem2 {
            val result = MenuItem2(0, 0, "separator")
            // separator type
            result.type = 1
            return result
        }
    }
}
