/*
 * Describes one category of landscapes for display, with its display flags, layout type, age,
 * optional banner id and the landscape items it lists. copy builds an independent instance with a
 * new item list, and toJson and parse are a round trip over the same keys and defaults. In JSON
 * the items travel as one pretty-printed array held in a string value, not as a nested array. Two
 * categories are equal only when all compared fields and every item, in order, match.
 */
package app.organizer

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

class CategoryViewItem(@JvmField var id: String, @JvmField var title: String) {
    @JvmField
    var enabled: Boolean = false
    var showThumbnails: Boolean = true
    @JvmField
    var showLink: Boolean = false
    var showRestore: Boolean = false
    var showAdd: Boolean = false
    @JvmField
    var isNew: Boolean = false
    @JvmField
    var isPremium: Boolean = false
    /**
     * Defaults to 1, the same value parse uses when the key is absent.
     */
    @JvmField
    var layoutType: Int = 1
    var stub: Boolean = false
    /**
     * Defaults to 0, which parse also uses when "age" is missing.
     */
    var age: Long = 0L
    var bannerAdId: String? = null
    var isServerCategory: Boolean = false
    /**
     * copy and parse replace or fill this list; the field is a var so copy can assign a fresh
     * list.
     */
    @JvmField
    var items: MutableList<LandscapeViewItem> = ArrayList()
    @JvmField
    var showMore: Boolean = true


    /**
     * The copy gets a new list filled with each item's own copy(), so adding or removing items on
     * one side leaves the other list unchanged.
     */
    fun copy(): CategoryViewItem {
        val result = CategoryViewItem(this.id, this.title)
        result.showThumbnails = this.showThumbnails
        result.showLink = this.showLink
        result.showRestore = this.showRestore
        result.showAdd = this.showAdd
        result.isNew = this.isNew
        result.isPremium = this.isPremium
        result.layoutType = this.layoutType
        result.age = this.age
        result.bannerAdId = this.bannerAdId
        result.isServerCategory = this.isServerCategory
        result.showMore = this.showMore
        result.items = ArrayList(items.size)
        for (n in items) {
            result.items.add(n.copy())
        }
        return result
    }

    /**
     * A linked map keeps keys in insertion order, so the encoded object lists fields in exactly
     * this sequence.
     */
    fun toJson(): String {
        val json = linkedMapOf<String, JsonElement>()
        JsonHelper.putString(json, "id", this.id)
        JsonHelper.putString(json, "title", this.title)
        JsonHelper.putBoolean(json, "showThumbnails", this.showThumbnails)
        JsonHelper.putBoolean(json, "showLink", this.showLink)
        JsonHelper.putBoolean(json, "showRestore", this.showRestore)
        JsonHelper.putBoolean(json, "showAdd", this.showAdd)
        JsonHelper.putBoolean(json, "isNew", this.isNew)
        JsonHelper.putBoolean(json, "isPremium", this.isPremium)
        JsonHelper.putInt(json, "layoutType", this.layoutType)
        JsonHelper.putLong(json, "age", this.age)
        JsonHelper.putString(json, "bannerAdId", this.bannerAdId)
        JsonHelper.putBoolean(json, "isServerCategory", this.isServerCategory)
        JsonHelper.putBoolean(json, "showMore", this.showMore)
        // The items array is encoded to text first and stored under "items" as a string, giving
        // for example {"items": "[ {...} ]"}; parse reads it back with getStringOrNull, so both
        // sides must keep this string form.
        JsonHelper.putString(json, "items", JsonHelper.encodePretty(JsonArray(items.map { it.toJson() })))

        return JsonHelper.encodePretty(JsonObject(json))
    }

    companion object {
        /**
         * Only "id" is required: checkNotNull throws IllegalStateException when it is absent,
         * while every other key falls back to the same default its field starts with, such as true
         * for showThumbnails and showMore.
         */
        fun parse(json: JsonElement): CategoryViewItem {
            val id = checkNotNull(JsonHelper.getStringOrNull(json, "id"))
            val title = JsonHelper.getStringOrNull(json, "title") ?: ""
            val result = CategoryViewItem(id, title)
            result.showThumbnails = JsonHelper.getBooleanOr(json, "showThumbnails", true)
            result.showLink = JsonHelper.getBooleanOr(json, "showLink", false)
            result.showRestore = JsonHelper.getBooleanOr(json, "showRestore", false)
            result.showAdd = JsonHelper.getBooleanOr(json, "showAdd", false)
            result.isNew = JsonHelper.getBooleanOr(json, "isNew", false)
            result.isPremium = JsonHelper.getBooleanOr(json, "isPremium", false)
            result.layoutType = JsonHelper.getIntOr(json, "layoutType", 1)
            result.age = JsonHelper.getLongOr(json, "age", 0)
            result.bannerAdId = JsonHelper.getStringOrNull(json, "bannerAdId")
            result.isServerCategory = JsonHelper.getBooleanOr(json, "isServerCategory", false)
            result.showMore = JsonHelper.getBooleanOr(json, "showMore", true)

            // A missing "items" key becomes "[]", yielding no items; if parseArray returns null,
            // the list simply stays empty.
            val items = JsonHelper.getStringOrNull(json, "items") ?: "[]"
            val itemsList = JsonHelper.parseArray(items)
            if (itemsList != null) {
                for (n in itemsList) {
                    result.items.add(LandscapeViewItem.parse(n))
                }
            }

            return result
        }

        /**
         * Parses raw text into a JSON element and hands it to parse, so it accepts the output of
         * toJson.
         */
        fun fromJsonString(jsonString: String): CategoryViewItem {
            val json = JsonHelper.parseElement(jsonString)
            return parse(json)
        }
    }

    /**
     * Checks run cheapest first: type, identity, then the id-based hash as a quick reject before
     * comparing each field and every item in order.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is CategoryViewItem) return false
        if (this === other) return true
        if (hashCode() != other.hashCode()) return false

        if (this.title != other.title) return false
        if (this.showThumbnails != other.showThumbnails) return false
        if (this.id != other.id) return false
        if (this.showLink != other.showLink) return false
        if (this.showRestore != other.showRestore) return false
        if (this.showAdd != other.showAdd) return false
        if (this.isNew != other.isNew) return false
        if (this.isPremium != other.isPremium) return false
        if (this.layoutType != other.layoutType) return false
        if (this.stub != other.stub) return false
        if (this.age != other.age) return false
        if (this.bannerAdId != other.bannerAdId) return false
        if (this.isServerCategory != other.isServerCategory) return false
        if (this.showMore != other.showMore) return false
        if (this.items.size != other.items.size) return false
        for (i in 0 until items.size) {
            if (this.items[i] != other.items[i]) return false
        }

        return true
    }

    /**
     * Widens the id's Int hash to Long, so the result always lies within Int range, and a negative
     * hash such as -5 stays -5.
     */
    fun hashId(): Long {
        return this.id.hashCode().toLong()
    }

    /**
     * Only the id feeds the hash, so two categories with the same id but different titles share a
     * hash yet are still unequal.
     */
    override fun hashCode(): Int {
        return this.id.hashCode()
    }

    override fun toString(): String {
        return "CategoryViewItem: ${this.id}, ${this.title}, stub=${this.stub}"
    }
}
