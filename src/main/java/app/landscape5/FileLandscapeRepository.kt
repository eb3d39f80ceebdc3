/*
 * Lists landscape archive files from plain filesystem directories chosen by category, and reads
 * each archive's "landscape.ywlj" manifest in the background to build a detailed view item. For
 * the "author" category, loadViewItems first migrates old source files, then rebuilds loadedItems,
 * which loadItemInfo later searches by landscapeId. Background loads are deduplicated per
 * landscapeId through pendingTasks, and the resulting info is merged into LandscapeInfoCollection
 * on the worker thread. The companion builds items from existing LandscapeInfo, deletes landscape
 * directories and resolves the directory paths for types 1, 3 and 4, plus thumbnail file
 * locations.
 */
package app.landscape5

import android.net.Uri
import app.activity2.PermissionKind
import app.core2.Config
import app.core2.CrashReporter
import app.core2.getWorkerThread
import app.core2.logError
import app.core2.logInfo
import app.core2.nowMillis
import app.core2.writeLog
import app.landscape.source.LandscapeReferenceUpdater
import app.organizer.LandscapeViewItem
import app.state2.StorageSettings
import app.thumbnail.ThumbnailNamer
import app.util2.MiscHelper
import platform.Platform
import rs.lib.mp.file.FileLocation
import rs.lib.mp.file.StorageLocations
import rs.lib.mp.file.ZipUtils
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.ResultTask
import rs.lib.mp.task.Task2
import yo.lib.mp.model.Disk
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest

class FileLandscapeRepository(private val category: String) : LandscapeRepository2() {

    private val logTag = "FileLandscapeRepository::$category"

    private var includeBuiltIn = false
    private var includeHidden = false

    private val loadedItems = mutableListOf<FileItemPair>()

    private val pendingTasks = mutableMapOf<String, Task2>()

    /**
     * "recent" maps to type 4 (imported) and "author" to type 1; any other category throws
     * IllegalArgumentException, but only when a directory is first needed.
     */
    private fun resolveCategoryDir(): FileLocation {
        return when (category) {
            "recent" -> FileLocation(resolveDirForType(4))
            "author" -> FileLocation(resolveDirForType(1))
            else -> throw IllegalArgumentException("Unexpected category $category")
        }
    }

    override fun containsLandscape(landscapeId: String): Boolean {
        return landscapeId.contains("file://${resolveCategoryDir().path}")
    }

    /**
     * Availability depends only on whether the STORAGE permission is granted under the secondary
     * storage policy.
     */
    override fun isAvailable(): Boolean {
        return StorageSettings.secondaryPolicy.isGranted(PermissionKind.STORAGE)
    }

    override fun loadViewItems(): List<LandscapeViewItem> {
        // Migration runs only for "author" and only while source files remain. A failure is
        // reported to CrashReporter, but listing continues either way, and references to migrated
        // files are updated later on the worker thread.
        val migrationHelper = LandscapeMigrationHelper()
        if (migrationHelper.hasSourceFiles() && category == "author") {
            val logTag = "FileLandscapeRepository"
            writeLog(logTag, "loadInfoAndViewItems: performing migration")
            val ok = migrationHelper.migrate()
            writeLog(logTag, "loadInfoAndViewItems: finished ok=$ok")
            if (!ok) {
                CrashReporter.recordException(IllegalStateException("Landscape migration failed"))
            }
            val migratedFiles = migrationHelper.getMigratedFiles()
            if (migratedFiles.isNotEmpty()) {
                getWorkerThread().post {
                    LandscapeReferenceUpdater.updateLandscapeReferences(migratedFiles)
                }
            }
        }

        val pairs = mutableListOf<FileItemPair>()

        val logTag = "FileLandscapeRepository"
        writeLog(logTag, "searching for landscape files in ${resolveCategoryDir().path}")
        // When the directory cannot be listed, returns an empty list and leaves loadedItems from
        // the previous call untouched.
        val landscapeFiles = resolveCategoryDir().listChildren() ?: return emptyList()

        for (file in landscapeFiles) {
            // The id form depends on the feature flag: either a file URI or an id built from the
            // absolute path.
            val landscapeId = if (Platform.FeatureFlags.useUris()) Uri.fromFile(file.nativeFile).toString() else LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(file.path)
            val item = LandscapeViewItem(category, landscapeId)
            item.lastModified = file.lastModified()
            item.deletable = true
            item.editable = true
            pairs.add(FileItemPair(item, file))
        }

        // Newest first
        pairs.sortWith { a, b -> -compareValues(a.item.lastModified, b.item.lastModified) }

        val itemsToReturn = pairs.map { it.item }

        // Clears and refills the same list instead of replacing it, so loadedItems keeps its
        // identity.
        loadedItems.clear()
        loadedItems.addAll(pairs)

        return itemsToReturn
    }

    override fun loadViewItemInfoAsync(item: LandscapeViewItem, callback: (LandscapeViewItem) -> Unit) {
        writeLog(logTag, "loadViewItemInfoAsync: ${item.landscapeId}")

        // A second request for an id that is still loading returns without registering its
        // callback, and a finished task with a null result does not call it.
        if (pendingTasks.containsKey(item.landscapeId)) return

        val task = object : ResultTask<LandscapeViewItem>() {

            override var result: LandscapeViewItem? = null

            override fun doRun() {
                result = loadItemInfo(item)
            }
        }
        pendingTasks[item.landscapeId] = task

        task.onFinishSignal.once { e ->
            pendingTasks.remove(item.landscapeId)

            val r = task.result ?: return@once

            callback(r)
        }

        task.start()
    }

    /**
     * Returns null when the item is not in the latest listing or the archive has no
     * "landscape.ywlj" content. If that text does not parse, the manifest stays fresh and
     * unsealed, and the hasManifest check below decides whether the item is kept.
     */
    private fun loadItemInfo(item: LandscapeViewItem): LandscapeViewItem? {
        MiscHelper.checkNotWorkerThread()

        val file = loadedItems.find { it.item.landscapeId == item.landscapeId }?.file ?: return null

        val manifestEntry = ZipUtils.loadFileFromZip(file, "landscape.ywlj")
        val manifestString = manifestEntry.content ?: return null
        val manifestObj = JsonHelper.parseObjectSafe(manifestString)
        val manifest = LandscapeManifest()
        if (manifestObj != null) {
            manifest.readJson(manifestObj)
            manifest.seal()
        }

        val logTag = "FileLandscapeRepository"
        if (Config.logEnabled) writeLog(logTag,"manifest loading ok=${manifestObj != null && manifest.views.isNotEmpty()} for ${file.path}")

        // The info is keyed by the listing's landscapeId, so collection entries match the ids that
        // loadViewItems produced.
        val info = LandscapeInfo(item.landscapeId)

        info.manifest = manifest
        if (!info.hasManifest) {
            logError("loadItems: ERROR manifest not loaded ${file.path}")
            return null
        }

        registerLandscapeInfo(info)

        val newItem = LandscapeViewItem(item.category, item.landscapeId)

        newItem.info = info
        newItem.lastModified = file.lastModified()

        // Points at the thumbnail file in the type 3 directory, named from the info by
        // ThumbnailNamer.
        newItem.fileUri = "file://" + resolveLandscapeFile(info).path

        var title = file.name

        // "Lake.yla" becomes "Lake"; other names are kept unchanged.
        if (title.endsWith(".yla")) title = title.substring(0, title.length - 4)
        newItem.title = title

        // Highlighted only when includeHidden is set and the title is non-empty.
        newItem.highlighted = includeHidden && !title.isNullOrEmpty()

        newItem.selectable = true

        return newItem
    }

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
         * Builds an item from info that is already loaded and adds its thumbnail URI; unlike
         * listed items, lastModified is the current time.
         */
        fun createItem(category: String, landscapeInfo: LandscapeInfo): LandscapeViewItem {
            val item = buildItem(category, landscapeInfo)
            item.fileUri = "file://" + resolveLandscapeFile(landscapeInfo).path
            return item
        }

        fun createViewItem(category: String, landscapeInfo: LandscapeInfo): LandscapeViewItem = createItem(category, landscapeInfo)

        /**
         * Each title assignment starts again from manifest.name, so when both flags apply
         * "(nosky)" wins: a name "Lake" with an auto-masked sky and wantSky false gives "Lake
         * (nosky)". The item is never removable and is highlighted only when
         * Config.vibrationEnabled is set.
         */
        private fun buildItem(category: String, info: LandscapeInfo): LandscapeViewItem {
            val item = LandscapeViewItem(category, checkNotNull(info.id))

            item.info = info
            item.lastModified = nowMillis()
            item.title = info.manifest.name
            if (Config.vibrationEnabled && info.defaultView.manifest.wasSkyAutoMasked) {
                item.title = info.manifest.name + " (auto)"
            }
            if (Config.vibrationEnabled && !info.defaultView.manifest.wantSky) {
                item.title = info.manifest.name + " (nosky)"
            }
            item.removable = false
            item.highlighted = Config.vibrationEnabled

            return item
        }

        /**
         * Requires info.localPath; checkNotNull throws when it is missing. Only a successful
         * delete removes the landscape from YoModel.landscapeRepo, and a failure is logged and
         * returns false.
         */
        fun deleteLandscapeFromDisk(item: LandscapeViewItem): Boolean {
            val landscapeDir = checkNotNull(item.info?.localPath)
            val deleted = FileLocation(landscapeDir).delete()
            if (deleted) {
                YoModel.landscapeRepo.removeLandscape(item.landscapeId)

            } else {
                logInfo("landscape deleted yes=${deleted}, ${landscapeDir}")
            }
            return deleted
        }

        fun getDirectory(type: Int): FileLocation {
            return FileLocation(resolveDirForType(type))
        }

        // type: 1 = author's landscapes, 3 = thumbnails, 4 = imported landscapes
        fun resolveDirForType(type: Int): String {
            // Type 1 joins externalStoragePath, Disk.storagePath and "landscape"; type 4 uses the
            // external cache when there is one and falls back to the internal cache; any other
            // type throws.
            return when (type) {
                1 -> {
                    StorageLocations.externalStoragePath + FileLocation.separator + Disk.storagePath + FileLocation.separator + "landscape"
                }
                3 -> {
                    FileLocation(StorageLocations.cacheDirPath, ".thumbnails").path
                }
                4 ->{
                    FileLocation(StorageLocations.externalCacheDirPath ?: StorageLocations.cacheDirPath, "imported_landscapes").path
                }
                else -> throw IllegalArgumentException("Not implemented yet")
            }
        }

        /**
         * Always resolves inside the type 3 directory, whether or not the file exists yet.
         */
        fun resolveLandscapeFile(landscapeInfo: LandscapeInfo): FileLocation {
            val libraryDir = resolveDirForType(3)
            val fileName = ThumbnailNamer.thumbnailFileName(landscapeInfo)
            return FileLocation(libraryDir, fileName)
        }
    }

    /**
     * Links a listed item to its archive file so loadItemInfo can find the file again.
     */
    private inner class FileItemPair(val item: LandscapeViewItem, val file: FileLocation)
}
