/*
 * Holds what the organizer shows for one landscape in one category: plain fields, with alias
 * properties that read and write the same fields. toJson and fromJson round-trip the id, text and
 * badge fields. copy builds a new item from that JSON and then sets the remaining fields and the
 * shared landscape info by hand. equals compares the JSON forms, and hashCode uses only the
 * landscape id.
 */
package app.organizer

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * A landscape as the organizer lists it within one category: its id, title, thumbnail and the
 * flags that pick its badges and actions.
 */
open class LandscapeViewItem(val category: String, @JvmField var landscapeId: String) {
    /**
     * Never written to JSON, so an item parsed from text has no info until one is set again; copy
     * passes on this same instance.
     */
    var info: LandscapeInfo? = null
    var title: String? = null
    var thumbnailUrl: String? = null
    var fileUri: String? = null
    var shortId: String? = null
    var lastModified = 0L

    @JvmField
    var selected = false
    @JvmField
    var selectable = false
    var highlighted = false
    var enabled = true
    var isActivated = false
    @JvmField
    var deletable = false
    /** The item stands for an ad banner in its category's list, not a landscape. */
    @JvmField
    var isBanner = false
    var editable = false
    var removable = true
    var isShared = false
    var isPlaceholder = false
    var isReadOnly = false
    /**
     * Changed from outside only through setUpdating, which Java callers see as markUpdating.
     */
    var isUpdating = false
        private set

    var isNew = false
    var isPremium = false
    var isPurchased = false
    var isTrial = false
    var trialAvailable = false
    var locked = false
    var premiumLocked = false
    var useLockIcon = false
    var showTitle = true
    var hasBottomRightIcon = false
    var hasNightView = false
    var downloads = 0L
    var count: Int? = null

    /**
     * Set from category once at construction.
     */
    @JvmField
    val categoryId: String = category
    val type: String
        get() = category
    val key: String
        get() = landscapeId
    val photoUrl: String
        get() = landscapeId
    /**
     * Looked up through NativeLandscapeIds.findShortId for the current landscapeId, on every read.
     */
    val numericId: String
        get() = NativeLandscapeIds.findShortId(landscapeId)

    /**
     * Comments live on the server, so only native and server landscapes have them; the comments
     * are kept under [contentId].
     */
    fun isCommentsEnabled(): Boolean = LandscapeInfo.isNative(landscapeId) || LandscapeInfo.isRemote(landscapeId)

    /**
     * Picks the first id that applies. With shortId "a1" the result is "a1". With no shortId and a
     * native landscape it is numericId. Otherwise it is landscapeId.
     */
    val contentId: String
        get() = shortId ?: if (LandscapeInfo.isNative(landscapeId)) numericId else landscapeId

    /**
     * The id the item is known by, the landscape id (a server landscape's short id is [shortId]).
     */
    var id: String = landscapeId
    var landscapeInfo: LandscapeInfo?
        get() = info
        set(value) {
            info = value
        }
    var name: String?
        get() = title
        set(value) {
            title = value
        }
    var isSelected: Boolean
        get() = selected
        set(value) {
            selected = value
        }
    var isSelectable: Boolean
        get() = selectable
        set(value) {
            selectable = value
        }
    var isDeletable: Boolean
        get() = deletable
        set(value) {
            deletable = value
        }

    var isRemovable: Boolean
        /**
         * The renamed Java accessors keep this property's setter from clashing with the
         * setRemovable generated for removable.
         */
        @JvmName("isRemovableItem")
        get() = removable
        @JvmName("setRemovableItem")
        set(value) {
            removable = value
        }
    /**
     * A placeholder never counts as active, even while enabled.
     */
    val isActive: Boolean
        get() = enabled && !isPlaceholder

    @JvmName("markUpdating")
    fun setUpdating(b: Boolean) {
        isUpdating = b
    }

    /**
     * The landscape was bought, so a lock does not apply to it.
     */
    val isLicensed: Boolean
        get() = isPurchased
    /**
     * Either lock flag locks the item; isLicensed does not change this result.
     */
    val isLocked: Boolean
        get() = locked || premiumLocked
    val isUnlocked: Boolean
        get() = !isLocked
    val hasCustomTitle: Boolean
        get() = !title.isNullOrEmpty()
    val isManifestReady: Boolean
        get() = info?.hasManifest == true

    /**
     * The item's JSON text; the landscape info is not written, it is found again by id.
     */
    fun serialize(): String = JsonHelper.encodeJson(toJson())

    /**
     * The LinkedHashMap keeps the keys in insertion order, so the serialized text for the same
     * fields is always the same. Any field added here also needs a matching read in fromJson, or
     * it is lost in copy and parse.
     */
    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonHelper.putString(map, "category", category)
        JsonHelper.putString(map, "landscapeId", landscapeId)
        JsonHelper.putString(map, "id", id)
        JsonHelper.putString(map, "title", title)
        JsonHelper.putString(map, "thumbnailUrl", thumbnailUrl)
        JsonHelper.putString(map, "fileUri", fileUri)
        JsonHelper.putString(map, "shortId", shortId)
        JsonHelper.putLong(map, "lastModified", lastModified)
        JsonHelper.putBoolean(map, "selected", selected)
        JsonHelper.putBoolean(map, "deletable", deletable)
        JsonHelper.putBoolean(map, "editable", editable)
        JsonHelper.putBoolean(map, "isNew", isNew)
        JsonHelper.putBoolean(map, "isPremium", isPremium)
        JsonHelper.putBoolean(map, "isTrial", isTrial)
        JsonHelper.putBoolean(map, "locked", locked)
        JsonHelper.putBoolean(map, "premiumLocked", premiumLocked)
        return JsonObject(map)
    }

    /**
     * A copy of the item's fields, the landscape info shared.
     */
    fun copy(): LandscapeViewItem {
        // The JSON round trip covers the persisted fields. Every field it leaves out is set below,
        // so a new non-JSON field must be added here as well.
        val item = fromJson(toJson())
        item.info = info
        item.selectable = selectable
        item.highlighted = highlighted
        item.enabled = enabled
        item.removable = removable
        item.isPlaceholder = isPlaceholder
        item.isReadOnly = isReadOnly
        item.isPurchased = isPurchased
        item.trialAvailable = trialAvailable
        item.showTitle = showTitle
        item.hasNightView = hasNightView
        item.downloads = downloads
        item.isBanner = isBanner
        item.isShared = isShared
        item.isActivated = isActivated
        // The private setter still lets the class assign isUpdating on another instance.
        item.isUpdating = isUpdating
        item.count = count
        item.useLockIcon = useLockIcon
        item.hasBottomRightIcon = hasBottomRightIcon
        return item
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LandscapeViewItem) return false
        // Only the fields in toJson count. Two items that differ only in, say, enabled or info are
        // equal.
        return toJson() == other.toJson()
    }

    /**
     * Equal items have equal JSON, and so the same landscapeId, which keeps the hash consistent
     * with equals.
     */
    override fun hashCode(): Int = landscapeId.hashCode()

    override fun toString(): String = "LandscapeViewItem(category=$category, landscapeId=$landscapeId, title=$title)"

    companion object {
        fun fromJson(json: JsonElement): LandscapeViewItem {
            // Both keys are required: a missing or null value makes checkNotNull throw
            // IllegalStateException.
            val item = LandscapeViewItem(
                checkNotNull(JsonHelper.getStringOrNull(json, "category")),
                checkNotNull(JsonHelper.getStringOrNull(json, "landscapeId"))
            )
            // Text without an "id" key gets the landscape id, the same value the constructor
            // gives.
            item.id = JsonHelper.getStringOrNull(json, "id") ?: item.landscapeId
            item.title = JsonHelper.getStringOrNull(json, "title")
            item.thumbnailUrl = JsonHelper.getStringOrNull(json, "thumbnailUrl")
            item.fileUri = JsonHelper.getStringOrNull(json, "fileUri")
            item.shortId = JsonHelper.getStringOrNull(json, "shortId")
            // Missing keys fall back to the class defaults: 0 for the time and false for each
            // flag.
            item.lastModified = JsonHelper.getLongOr(json, "lastModified", 0L)
            item.selected = JsonHelper.getBooleanOr(json, "selected", false)
            item.deletable = JsonHelper.getBooleanOr(json, "deletable", false)
            item.editable = JsonHelper.getBooleanOr(json, "editable", false)
            item.isNew = JsonHelper.getBooleanOr(json, "isNew", false)
            item.isPremium = JsonHelper.getBooleanOr(json, "isPremium", false)
            item.isTrial = JsonHelper.getBooleanOr(json, "isTrial", false)
            item.locked = JsonHelper.getBooleanOr(json, "locked", false)
            item.premiumLocked = JsonHelper.getBooleanOr(json, "premiumLocked", false)
            return item
        }

        /**
         * Same as fromJson.
         */
        fun parse(json: JsonElement): LandscapeViewItem = fromJson(json)

        fun parse(text: String): LandscapeViewItem = fromJson(JsonHelper.parseElement(text))

        /**
         * Reads the text written by serialize.
         */
        fun deserialize(text: String): LandscapeViewItem = parse(text)
    }
}
