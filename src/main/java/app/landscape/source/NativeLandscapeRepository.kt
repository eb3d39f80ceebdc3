/*
 * Supplies the organizer's "native" category of built-in landscapes. loadItems turns each native
 * id that has info in LandscapeInfoCollection into a view item with a localized title, a bundled
 * thumbnail and trial and lock flags, then caches the list in items for addCategories to expose.
 * onCollectionInfoChange later fills a missing thumbnail for the baseUrl item and reports it
 * through changeEvent with that item's index in the cached list, so the index only means something
 * after loadItems has run. dispose detaches the collection listener and clears changeEvent.
 */
package app.landscape.source

import platform.Platform
import app.core2.nowMillis
import app.core2.writeLog
import app.params.LandscapeOrganizerParams
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.event.toListener
import rs.lib.mp.file.StorageLocations
import app.organizer.CategoryViewItem
import app.organizer.LandscapeItemState
import app.organizer.LandscapeViewItem
import i18n.Strings
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.options.DebugOptions

class NativeLandscapeRepository : LandscapeRepository2 {
    /**
     * Dispatches a LandscapeItemState, holding an index and an item, when an item's thumbnail is
     * filled in after loading.
     */
    val changeEvent = EventSignal<LandscapeItemState>()

    private val onChangeListener = toListener<Event> { onCollectionInfoChange() }

    private var thumbnailBase: String? = null
    private var thumbnailSuffix: String? = null
    private var baseUrl: LandscapeViewItem? = null
    private var items: List<LandscapeViewItem> = ArrayList()

    /**
     * Only native ids are accepted and any other id throws, so callers must pass infos from the
     * native set.
     */
    private fun resolveThumbnail(info: LandscapeInfo): String {
        val id = checkNotNull(info.id)
        if (!LandscapeInfo.isNative(id)) {
            throw Error("NOT supported")
        }
        return LandscapeItemUtils.thumbnailUrl(id)
    }

    private fun onCollectionInfoChange() {
        val item = baseUrl ?: return
        if (!LandscapeInfoCollection.has(item.id)) return
        // The listener is removed as soon as the item's info is present, so it acts once and later
        // collection changes are ignored.
        LandscapeInfoCollection.onChange.removeListener(onChangeListener)
        val info = LandscapeInfoCollection.get(item.id) ?: return

        // A thumbnail that is already set is kept, and no event is sent.
        if (item.thumbnailUrl != null) {
            return
        }
        item.thumbnailUrl = resolveThumbnail(info)
        writeLog("NativeLandscapeRepository", "handleCollectionInfoChange: info update for ${item.id}")
        // If the item is not in the last loaded list, indexOf gives -1 and no event is dispatched.
        val index = items.indexOf(item)
        if (index > -1) {
            val state = LandscapeItemState.factory.create(index, item)
            changeEvent.dispatch(state)
        }
    }

    private fun loadItems(): List<LandscapeViewItem> {
        writeLog("NativeLandscapeRepository", "loadItems: started")
        val t = nowMillis()
        val nativeIds = NativeLandscapeIds.IDS.toList()
        val result = ArrayList<LandscapeViewItem>(nativeIds.size + 1)
        for (id in nativeIds) {
            // Ids with no info in the collection are skipped, so the result can be shorter than
            // the id list.
            val info = LandscapeInfoCollection.get(id) ?: continue
            val title = Strings.localize(checkNotNull(info.manifest.name))
            val item = LandscapeViewItem("native", checkNotNull(info.id))
            item.landscapeInfo = info
            item.title = title
            item.thumbnailUrl = resolveThumbnail(info)

            // An empty localized title disables the item, and a premium-locked item is also
            // disabled when the platform does not support landscape locking.
            item.enabled = title.isNotEmpty()
            LandscapeItemUtils.applyTrialFlags(item)
            if (item.premiumLocked and !Platform.isLandscapeLockingEnabled()) {
                item.enabled = false
            }

            result.add(item)
        }
        writeLog("NativeLandscapeRepository", "loadItems: finished in ${nowMillis() - t} ms")
        // Replaces the cached list, so later change events use indices from this load.
        items = result
        return result
    }

    override fun addCategories(list: MutableList<CategoryViewItem>): List<CategoryViewItem> {
        val category = CategoryViewItem("native", Strings.localize("Live landscapes"))
        val items = loadItems()
        category.items.addAll(items)
        // The category is appended to the caller's list, and that same list is returned.
        list.add(category)
        return list
    }

    fun dispose() {
        LandscapeInfoCollection.onChange.removeListener(onChangeListener)
        changeEvent.clear()
    }

    fun applyParams(params: LandscapeOrganizerParams) {
        this.thumbnailBase = params.thumbnailBase
        this.thumbnailSuffix = params.thumbnailSuffix
    }

    companion object LandscapeItemUtils {
        // Thumbnail is named after the last segment of the landscape id
        fun thumbnailUrl(landscapeId: String): String {
            val shortId = landscapeId.substring(landscapeId.lastIndexOf(".") + 1, landscapeId.length)
            val url = "assets://landscape/thumb/$shortId.jpg"
            if (Platform.isAssetsUrlSupported()) {
                return url
            }
            return "file://" + StorageLocations.resolveAssetPath(url)
        }

        // Updates the trial and premium lock flags; returns true when either of them changed
        fun applyTrialFlags(viewItem: LandscapeViewItem): Boolean {
            val info = checkNotNull(viewItem.landscapeInfo)
            val landscapesLockingDisabled = DebugOptions.isLandscapesLockingDisabled
            val licenseManager = YoModel.licenseManager
            // Locked means a free license on a premium landscape that is either not native or not
            // covered when all native landscapes are allowed. For example, trialDaysCounter 3
            // gives trialAvailable true and premiumLocked false, and a counter of 0 gives the
            // reverse.
            val isLocked = licenseManager.isFree && info.isPremium &&
                (!info.isNative || !licenseManager.allNativeLandscapesAllowed())
            val trialAvailable = isLocked && info.trialDaysCounter != 0
            val trialChanged = viewItem.trialAvailable != trialAvailable
            // The debug option forces both stored flags to false, while the change check compares
            // the values computed before that masking.
            viewItem.trialAvailable = trialAvailable && !landscapesLockingDisabled
            val premiumLocked = isLocked && info.trialDaysCounter == 0
            val changed = premiumLocked != viewItem.premiumLocked || trialChanged
            viewItem.premiumLocked = premiumLocked && !landscapesLockingDisabled
            return changed
        }
    }
}
