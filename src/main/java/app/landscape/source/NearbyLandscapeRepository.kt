/*
 * Builds the "Nearby" organizer category from the landscape entries the server listed for one
 * location. setLocationInfo must be called before addCategories, because loadItems reads the
 * lateinit myLocationInfo. Each server entry becomes a remote photo ServerViewItem, with its id
 * and thumbnail resolved from its shortId. An item is marked downloaded when the local info for
 * that id has a manifest. The category is added to the list only when it holds at least one item.
 */
package app.landscape.source

import app.core2.nowMillis
import app.core2.writeLog
import i18n.Strings
import app.organizer.CategoryViewItem
import app.organizer.ServerViewItem
import app.organizer.LandscapeViewItem as ViewItem
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.ServerLocationInfo

class NearbyLandscapeRepository: LandscapeRepository2 {
    private lateinit var myLocationInfo: LocationInfo

    override fun addCategories(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val item = CategoryViewItem("near", Strings.translate("Nearby"))

        val items = loadItems()
        if (items.isNotEmpty()) {
            item.items.addAll(items)
        }
        // An empty result adds no category at all, so the caller gets its list back unchanged.
        if (items.isEmpty()) {
            return list
        }
        list.add(item)
        return list
    }

    private fun loadItems(): MutableList<ViewItem> {
        val startTime = nowMillis()
        val serverInfo = myLocationInfo.serverInfo
        // This may be null. toLandscapeItems then returns an empty list, and the count in the log
        // shows null.
        val landscapeItemList = serverInfo.landscapeItems

        val items = ArrayList<ViewItem>()
        val landscapes = toLandscapeItems(landscapeItemList)
        writeLog("LocationLandscapeRepository", "loadItems: started. server info count ${landscapeItemList?.size}")
        items.addAll(landscapes)
        writeLog("LocationLandscapeRepository", "loadItems: finished in ${nowMillis() - startTime} ms with ${landscapes.size} items")
        return items
    }

    private fun toLandscapeItems(landscapeItemList: Array<ServerLocationInfo.LandscapeItem>?): MutableList<ServerViewItem> {
        val items = ArrayList<ServerViewItem>()
        if (landscapeItemList == null) return items
        for (landscapeItem in landscapeItemList) {
            val landscapeId = LandscapeServer.resolveFenneRenUrl(landscapeItem.shortId)
            val item = ServerViewItem(landscapeId)
            item.title = landscapeItem.name
            // checkNotNull throws IllegalStateException for an entry without a shortId, which
            // aborts the whole load.
            item.shortId = checkNotNull(landscapeItem.shortId)
            item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(landscapeItem.shortId)
            val landscapeInfo = LandscapeInfoCollection.get(landscapeId)
            item.isRemote = true
            item.hasNightView = landscapeItem.hasView(LandscapeViewInfo.ID_NIGHT)
            item.isPhoto = true
            // hasManifest is compared with true, so a null value counts as not downloaded.
            if (landscapeInfo != null && landscapeInfo.hasManifest == true) {
                item.isDownloaded = true
            }
            items.add(item)
        }
        return items
    }

    fun setLocationInfo(locationInfo: LocationInfo) {
        myLocationInfo = locationInfo
    }

    companion object {

    }
}
