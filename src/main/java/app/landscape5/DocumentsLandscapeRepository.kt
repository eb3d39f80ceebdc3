/*
 * Lists landscape documents in a storage directory chosen by category, turns each into a view
 * item, and loads each item's details in the background on request. loadViewItems must run first:
 * it stores the item/file pairs that loadItemInfo later looks up by landscapeId, so an id missing
 * from the latest listing yields no result and its callback is not called. Background loads are
 * deduplicated per landscapeId through pendingTasks, and each entry is removed when its task
 * finishes. Loaded info is merged into LandscapeInfoCollection on the worker thread.
 */
package app.landscape5

import android.net.Uri
import app.core2.AppContext
import app.core2.Config
import app.core2.getWorkerThread
import app.core2.logInfo
import app.core2.nowMillis
import app.core2.writeLog
import app.organizer.LandscapeViewItem
import app.sharing.UriInputStreamOpener
import app.state2.AppServices
import app.util2.MiscHelper
import coverimage.LandscapeInfoReader
import androidx.documentfile.provider.DocumentFile
import core.AppHolder
import rs.lib.mp.task.ResultTask
import rs.lib.mp.task.Task2
import landscape2.LandscapeStorage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class DocumentsLandscapeRepository(private val category: String) : LandscapeRepository2() {

    private val logTag = "DocumentsLandscapeRepository::$category"

    private var includeBuiltIn = false
    private var includeHidden = false

    private lateinit var categoryDir: String

    private var loadedItems = mutableListOf<ItemFilePair>()

    private val pendingTasks = mutableMapOf<String, Task2>()

    /**
     * Maps "recent" to IMPORTED and "author" to MY; any other category throws Error.
     */
    private fun resolveCategoryType(): LandscapeStorage.DirType {
        return when (category) {
            "recent" -> LandscapeStorage.DirType.IMPORTED
            "author" -> LandscapeStorage.DirType.MY
            else -> throw Error("NOT supported $category")
        }
    }

    /**
     * Runs during construction, so an unsupported category fails as soon as the repository is
     * created rather than at first use.
     */
    init {
        initCategoryDir()
    }

    private fun initCategoryDir() {
        categoryDir = resolveCategoryType().label
    }

    /**
     * Returns false while storage is unavailable; otherwise asks the storage whether the id lies
     * under this category's directory.
     */
    override fun containsLandscape(landscapeId: String): Boolean {
        val storage = AppServices.landscapeStorage
        if (!storage.isAvailable()) return false

        return storage.isUnderDir(landscapeId, resolveCategoryType())
    }

    override fun isAvailable(): Boolean {
        return AppServices.landscapeStorage.isAvailable()
    }

    /**
     * Returns an empty list when storage is unavailable or the category directory cannot be
     * resolved. Each listed file becomes an item whose landscapeId is the document URI string,
     * marked deletable and editable.
     */
    override fun loadViewItems(): List<LandscapeViewItem> {
        MiscHelper.checkNotWorkerThread()

        val start = nowMillis()

        val landscapeStorage = AppServices.landscapeStorage
        if (!landscapeStorage.isAvailable()) return emptyList()

        val landscapesDir = landscapeStorage.getDir(resolveCategoryType()) ?: return emptyList()

        writeLog("FileLandscapeRepository", "searching for landscape files in ${landscapesDir.uri}")
        val landscapeFiles = landscapesDir.listFiles()
        writeLog(logTag, "loadInfoAndViewItems: getting files finished in ${nowMillis() - start} ms")

        val pairs = mutableListOf<ItemFilePair>()
        for (file in landscapeFiles) {
            val item = LandscapeViewItem(category, file.uri.toString())
            item.lastModified = file.lastModified()
            item.deletable = true
            item.editable = true
            pairs.add(ItemFilePair(item, file))
        }

        writeLog(logTag, "loadInfoAndViewItems: created items in ${nowMillis() - start} ms")

        // Newest first
        pairs.sortWith { a, b -> -compareValues(a.item.lastModified, b.item.lastModified) }

        val itemsToReturn = pairs.map { it.item }

        // Replaces the previous listing, so later loadItemInfo lookups see only the files found by
        // this call.
        loadedItems = pairs

        writeLog(logTag, "loadInfoAndViewItems: finished in ${nowMillis() - start} ms")

        return itemsToReturn
    }

    override fun loadViewItemInfoAsync(item: LandscapeViewItem, callback: (LandscapeViewItem) -> Unit) {
        writeLog(logTag, "loadViewItemInfoAsync: ${item.landscapeId}")

        // A second request for an id that is still loading returns at once without registering its
        // callback, so only the first caller is notified.
        if (pendingTasks.containsKey(item.landscapeId)) return

        val task = object : ResultTask<LandscapeViewItem>() {

            override var result: LandscapeViewItem? = null

            override fun doRun() {
                result = loadItemInfo(item)
            }
        }
        pendingTasks[item.landscapeId] = task

        // The pending entry is removed before the null check, so a load that produced no result
        // can be requested again.
        task.onFinishSignal.once { e ->
            pendingTasks.remove(item.landscapeId)

            val r = task.result ?: return@once

            callback(r)
        }

        task.start()
    }

    /**
     * Reads the landscape info from the document URI. Returns null when the item is not in the
     * latest listing or the info cannot be read.
     */
    private fun loadItemInfo(item: LandscapeViewItem): LandscapeViewItem? {
        MiscHelper.checkNotWorkerThread()

        val file = loadedItems.find { it.item.landscapeId == item.landscapeId }?.file ?: return null

        val layer = LandscapeInfoReader()
        val info = layer.loadInfo(UriInputStreamOpener(AppHolder.instance.application.context), file.uri) ?: return null

        registerLandscapeInfo(info)

        // Builds a fresh item instead of mutating the one passed in.
        val newItem = LandscapeViewItem(category, file.uri.toString())

        newItem.info = info
        newItem.lastModified = file.lastModified()

        // Points at the thumbnail path that FileLandscapeRepository derives from the info, inside
        // its type 3 directory.
        newItem.fileUri = "file://" + FileLandscapeRepository.resolveLandscapeFile(info).path

        var title = file.name

        // Strips the extension, e.g. "Forest.yla" becomes "Forest"; a null file name stays null.
        if (title != null && title.endsWith(".yla")) title = title.substring(0, title.length - 4)
        newItem.title = title

        // Both suffixes can apply, giving e.g. "Forest (auto) (nosky)".
        if (Config.vibrationEnabled && info.defaultView.manifest.wasSkyAutoMasked) {
            newItem.title += " (auto)"
        }
        if (Config.vibrationEnabled && info.defaultView.manifest.wantSky == false) {
            newItem.title += " (nosky)"
        }
        newItem.selectable = true

        return newItem
    }

    /**
     * Posted to the worker thread. An existing entry with the same id keeps its identity and only
     * has its manifest replaced. A null info.id makes checkNotNull throw.
     */
    private fun registerLandscapeInfo(info: LandscapeInfo) {
        getWorkerThread().post {
            val sameInfo = LandscapeInfoCollection.get(checkNotNull(info.id))
            if (sameInfo == null) {
                LandscapeInfoCollection.put(info)
            } else {
                sameInfo.manifest = info.manifest
            }
        }
    }

    override fun deleteLandscape(landscapeItem: LandscapeViewItem): Boolean {
        return deleteLandscapeFromDisk(landscapeItem)
    }

    fun setIncludeBuiltIn(b: Boolean) {
        includeBuiltIn = b
    }

    fun setIncludeHidden(b: Boolean) {
        includeHidden = b
    }

    companion object {

        /**
         * Needs landscapeItem.info to be set and treats info.id as the document URI. Returns false
         * when no DocumentFile can be made or the delete fails; only a successful delete removes
         * the landscape from YoModel.landscapeRepo.
         */
        fun deleteLandscapeFromDisk(landscapeItem: LandscapeViewItem): Boolean {
            val info = checkNotNull(landscapeItem.info)
            val landscapeUri = Uri.parse(info.id)
            val landscapeDf = DocumentFile.fromSingleUri(AppContext.instance.context, landscapeUri)
            if (landscapeDf == null) return false
            val deleted = landscapeDf.delete()
            if (deleted) {
                YoModel.landscapeRepo.removeLandscape(landscapeItem.landscapeId)
            } else {
                logInfo("landscape deleted yes=$deleted, $landscapeUri")
            }
            return deleted
        }
    }

    private inner class ItemFilePair(val item: LandscapeViewItem, val file: DocumentFile)
}
