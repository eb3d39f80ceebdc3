/*
 * Loads a landscape's cover and shows details about it, using callbacks that the host view
 * assigns. onViewCreated or onItemUpdated sets the item and calls loadCover, which picks a cover
 * URL based on the landscape kind and passes it out through the callbacks. Alongside that, a
 * manifest load, or a cached LandscapeInfo for native ids, fills the observable author and
 * night-view values. isLoading blocks overlapping loads: an item update that arrives mid-load sets
 * reloadPending, and onCoverLoaded then runs loadCover again. All callbacks must be set before the
 * first load, because loadCover calls them.
 */
package app.landscape.info

import app.core2.logInfo
import app.core2.writeLog
import app.download.UrlUtils
import app.organizer.LandscapeViewItem
import androidx.lifecycle.ViewModel
import app.util2.MiscHelper
import app.util2.PropertyBag
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.event.toListener
import rs.lib.mp.file.FileLocation
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.NativeLandscapeIds

/**
 * View model that loads and holds the cover image state of a landscape
 * and optionally loads the cover for the landscape item.
 */

class CoverViewModel : ViewModel() {
    /**
     * Landscape item to load image.
     * Loading starts when item is set.
     */
    lateinit var landscapeItem: LandscapeViewItem
        /**
         * Assigned only in onViewCreated and onItemUpdated, and reading it before either runs
         * throws.
         */
        private set

    /**
     * Callbacks
     */
    lateinit var onLoadThumbnail: (String)->Unit
    lateinit var onLoadCover: (String)->Unit
    lateinit var onLoadCoverForItem: (LandscapeViewItem)->Unit
    lateinit var nativeLandscapeThumbnailUriFactory: (String)->String
    lateinit var onOpenUrl: (String)->Unit

    /**
     * Reactive model
     */
    val isLoading = ObservableValue(false)
    val isCoverReady = ObservableValue(false)
    @JvmField
    val photoAuthor = ObservableValue<String?>(null)
    @JvmField
    val hasNightView = ObservableValue(false)
    /**
     * Built in populateLandscapeInfo and run by runPhotoAction; null means tapping the photo does
     * nothing.
     */
    private var photoAction: (()->Unit)? = null
    /**
     * Non-null only while a manifest load is running, so startManifestLoad never starts a second
     * one.
     */
    private var loadTask: LandscapeManifestLoadTask? = null

    /**
     * Set when the item changes during a load, so onCoverLoaded knows to start loadCover again for
     * the new item.
     */
    private var reloadPending = false

    private fun populateLandscapeInfo(info: LandscapeInfo) {

        // Returning early leaves the author, night-view and photo action from any earlier
        // population unchanged.
        if (!info.hasManifest) {
            logInfo("populateLandscapeInfo: manifest NOT loaded")
            return
        }

        val photoAuthor = info.manifest!!.defaultView!!.photoAuthor
        this.photoAuthor.set(photoAuthor)

        // photoAction is set only when an author is named, and cleared
        // otherwise.
        if (!photoAuthor.isNullOrEmpty()) {
            val photoUrl = info.manifest!!.defaultView!!.photoUrl
            // The URL is captured now, so a null photoUrl makes the action do nothing.
            photoAction = { photoUrl?.let { onOpenUrl(it) } }
        } else {
            photoAction = null
        }

        val hasNightView = info.manifest!!.hasView(LandscapeViewInfo.ID_NIGHT)
        this.hasNightView.set(hasNightView)
    }

    private fun cancelManifestLoad() {
        val task = loadTask ?: return
        // Listeners are removed before cancelling, so a late finish signal can no longer populate
        // values or clear loadTask.
        task.onFinishSignal.removeAll()
        task.cancel()
        loadTask = null
    }

    private fun loadCover() {
        writeLog(TAG, "load: $landscapeItem")
        // Throws IllegalStateException if called while a load is in progress, so callers check
        // isLoading first.
        check(!isLoading.value) { "Already loading" }

        MiscHelper.flushCache()

        setIsLoading(true)
        // Clearing here absorbs any reload requested before this load began.
        reloadPending = false

        loadManifestIfNeeded()

        var coverForLandscapeItemUrl: String? = null
        val landscapeId = landscapeItem.landscapeId

        val isNativeLandscape = LandscapeInfo.isNative(landscapeId)
        val isContentUrl = LandscapeInfo.isContentUrl(landscapeId)
        val isLocalLandscape = LandscapeInfo.isLocal(landscapeId)
        val isRemoteLandscape = LandscapeInfo.isRemote(landscapeId)

        // A remote cover is read from a local file path built from the landscape directory and the
        // download URI's file name.
        if (isRemoteLandscape) {
            val coverUrl = LandscapeServer.createFileDownloadUri(landscapeItem.landscapeId, "photo.jpg")
            val landscapeDir = LandscapeServer.getLandscapeDirForRemoteLandscape(landscapeItem.landscapeId)
            val coverFileName = UrlUtils.getFileName(coverUrl)
            coverForLandscapeItemUrl = "file://" + FileLocation(landscapeDir.path, coverFileName).path
        }
        else if (isLocalLandscape || isContentUrl) {
            // load cover for item directly
            onLoadCoverForItem(landscapeItem)
            // Returns before any thumbnail or cover URL is sent, and the host loads the item
            // itself.
            return
        }
        else if (isNativeLandscape) {
            coverForLandscapeItemUrl = LandscapeServer.createNativeLandscapeCoverDownloadUri(landscapeItem.numericId)
        }

        // Throws if the id matched neither the remote nor the native branch.
        checkNotNull(coverForLandscapeItemUrl)

        if (isNativeLandscape) {
            val nativeId = NativeLandscapeIds.findShortId(landscapeId)
           onLoadThumbnail(nativeLandscapeThumbnailUriFactory(nativeId))
        }
        else if (isRemoteLandscape) {
            // An empty string is passed when the item has no thumbnail URL.
            onLoadThumbnail(landscapeItem.thumbnailUrl?: "")
        }

        // load cover
        onLoadCover(coverForLandscapeItemUrl)
    }

    private fun loadManifestIfNeeded() {
        // Non-native landscapes fetch their manifest; native ones only use info already in the
        // collection and skip the load if none is cached.
        if (!LandscapeInfo.isNative(landscapeItem.landscapeId)) {
            startManifestLoad()
        } else {
            val info = LandscapeInfoCollection.get(landscapeItem.landscapeId)
            if (info != null) {
                populateLandscapeInfo(info)
            }
        }
    }

    private fun startManifestLoad() {
        if (loadTask != null) return

        val task = LandscapeManifestLoadTask(landscapeItem.landscapeId)
        task.onFinishSignal.add(toListener { _ ->
            if (task.isSuccess) {
                val info = LandscapeInfoCollection.get(landscapeItem.landscapeId)
                if (info != null) {
                    // Fills the item's info only when it has none, so existing info is kept.
                    if (landscapeItem.landscapeInfo == null) {
                        landscapeItem.landscapeInfo = info
                    }
                    populateLandscapeInfo(info)
                }
            }
            // Task done - clear reference
            loadTask = null
        })
        this.loadTask = task
        task.start()
    }

    fun setIsLoading(value: Boolean) {
        // Skips both the set and the log when the value is unchanged.
        if (value == this.isLoading.value) return
        this.isLoading.set(value)
        writeLog(TAG, "setIsLoading: $value")
    }

    override fun onCleared() {
        cancelManifestLoad()
        // Detaches all observers so the views no longer receive updates after the model is
        // cleared.
        isLoading.removeAll()
        isCoverReady.removeAll()
        photoAuthor.removeAll()
        hasNightView.removeAll()
    }

    fun onCoverLoaded() {
        writeLog(TAG, "onCoverLoaded: isReloadPending=$reloadPending")
        // Runs a reload requested by onItemUpdated while the previous cover was loading.
        if (reloadPending) {
            loadCover()
        }
    }

    fun onItemUpdated(item: LandscapeViewItem) {
        writeLog(TAG, "onItemUpdated: item=$item")
        this.landscapeItem = item
        if (isLoading.value) {
            reloadPending = true
        } else {
            loadCover()
        }
    }

    fun loadItemCover() {
        // Throws if the cover is already ready.
        check(!isCoverReady.value)
        onLoadCoverForItem(landscapeItem)
    }

    fun onViewCreated(args: PropertyBag) {
        val item = LandscapeViewItem.deserialize(args.getRequiredString("item"))
        val info = LandscapeInfoCollection.get(item.landscapeId)
        if (info != null) {
            item.landscapeInfo = info
        }
        this.landscapeItem = item
        writeLog(TAG, "onViewCreated: item=$landscapeItem")

        // Placeholder items are rejected before any loading.
        check(!landscapeItem.isPlaceholder)
        // Do not reload cover if already loading
        if (isLoading.value) return

        reloadPending = false
        loadCover()

    }

    fun cancelLoad() {
        cancelManifestLoad()
    }

    fun runPhotoAction() {
        photoAction?.invoke()
    }

    fun onLandscapeInfo(landscapeInfo: LandscapeInfo) {
        populateLandscapeInfo(landscapeInfo)
    }

    companion object {
        private const val TAG = "CoverViewModel"
    }
}
