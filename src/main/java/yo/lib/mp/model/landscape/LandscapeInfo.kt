/*
 * Holds the state of one landscape, keyed by its id string: manifest, per-view infos, trial and
 * like data, two orientation transforms, status flags and a free-form custom JSON. Most property
 * setters skip equal values and call invalidateAll, which marks a pending LandscapeInfoDelta and
 * schedules the delayed validate callback. When validate runs, it consumes the delta. If mainInfo
 * is set and the change is not a thread copy, it posts a sealed copy to the worker thread. It then
 * dispatches a DeltaEvent on onChange. setContent copies all state from another instance, and copy
 * builds a fresh instance through it; the companion classifies ids by their scheme prefix.
 */
package yo.lib.mp.model.landscape

import app.core2.Callback2
import app.core2.Config
import app.core2.getWorkerThread
import app.core2.isAvailable
import app.core2.nowMillis
import app.time.DateTimeUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.file.StorageLocations
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.Task2
import rs.lib.mp.thread.DelayedAction
import rs.lib.mp.thread.SealableThreadObject
import yo.lib.mp.model.landscape.ui.CustomJsonBooleanRepo
import yo.lib.mp.model.landscape.ui.LandscapeCheckBox

class LandscapeInfo(val id: String) : SealableThreadObject() {

    /**
     * Holds the optional transform for one screen orientation; a null transform means none is
     * stored, and it serializes to nothing.
     */
    class OrientationInfo {
        @JvmField
        var transform: LandscapeTransform? = null
        /**
         * Copies the other's transform without ever storing the other's object: it builds a new
         * LandscapeTransform when this has none, assigns into the existing one when both exist,
         * and clears to null when the other has none.
         */
        fun setContent(ob: OrientationInfo) {
            val transform = this.transform
            val other = ob.transform
            if (transform == null) {
                this.transform = if (other != null) LandscapeTransform(other) else null
            } else if (other != null) {
                transform.assign(other)
            } else {
                this.transform = null
            }
        }

        /**
         * Returns null when there is no transform, which lets toString skip it; otherwise it
         * pretty-prints the map filled by writeJson.
         */
        fun toJsonString(): String? {
            if (transform == null) return null
            val map = mutableMapOf<String, JsonElement>()
            writeJson(map)
            return JsonHelper.encodePretty(JsonObject(map))
        }

        /**
         * Writes scale as a double under "scale" and pan as a nested object with "x" and "y"; with
         * no transform the map is left untouched.
         */
        fun writeJson(map: MutableMap<String, JsonElement>) {
            val transform = this.transform
            if (transform == null) return
            JsonHelper.putDouble(map, "scale", transform.scale.toDouble())
            val panMap = mutableMapOf<String, JsonElement>()
            JsonHelper.putFloat(panMap, "x", transform.pan.x)
            JsonHelper.putFloat(panMap, "y", transform.pan.y)
            JsonHelper.putObject(map, "pan", JsonObject(panMap))
        }

        /**
         * A non-object element returns false and keeps the previous transform. Otherwise the
         * transform is replaced, missing "scale" defaults to 1 and missing pan coordinates default
         * to 0. A missing "pan" object leaves pan as LandscapeTransform constructed it.
         */
        fun readJson(element: JsonElement): Boolean {
            val transform = LandscapeTransform()
            if (element !is JsonObject) return false
            this.transform = transform
            transform.scale = JsonHelper.getFloatOr(element, "scale", 1.0f)
            val panParent = JsonHelper.getObject(element, "pan")
            if (panParent != null) {
                val panJson = panParent
                transform.pan.x = JsonHelper.getFloatOr(panJson, "x", 0f)
                transform.pan.y = JsonHelper.getFloatOr(panJson, "y", 0f)
            }
            return true
        }

        companion object {
            /**
             * Returns null for null, empty, unparseable or non-object input, so callers get either
             * a fully read info or nothing.
             */
            fun fromJsonStringOrNull(s: String?): OrientationInfo? {
                if (s == null || s == "") return null
                val element: JsonElement? = JsonHelper.parseElementSafe(s)
                if (element == null) return null
                val orientationInfo = OrientationInfo()

                if (!orientationInfo.readJson(element)) return null
                return orientationInfo
            }
        }
    }

    /**
     * Each status carries an int code: DEFAULT 0, LIKED 1, DISLIKED -1.
     */
    enum class LikeStatus(val status: Int) {
        DEFAULT(0), LIKED(1), DISLIKED(-1);

        companion object {
            /**
             * checkNotNull throws IllegalStateException for any code other than 0, 1 or -1.
             */
            fun fromInt(value: Int) = checkNotNull(values().firstOrNull { it.status == value })
        }
    }

    private lateinit var _manifest: LandscapeManifest
    /**
     * Tracks whether _manifest has been assigned, since reading the lateinit field earlier would
     * throw; setContent checks it before reading another instance's manifest.
     */
    @JvmField
    var hasManifest = false

    /**
     * When started, runs LandscapeInfoThreadInitAction on the worker thread with both the task and
     * this info; it is handed out by syncToMainInfo.
     */
    inner class ThreadInitTask : Task2() {
        override fun doStart() {
            getWorkerThread().execute(LandscapeInfoThreadInitAction(this, this@LandscapeInfo))
        }
    }

    /**
     * Whether this is initialized decides, in requestDelta and validate, whether changes are
     * forwarded to the worker thread.
     */
    lateinit var mainInfo: LandscapeInfo
        internal set

    /**
     * Accumulates pending change flags until validate consumes it; null means nothing is pending.
     */
    internal var delta: LandscapeInfoDelta? = null

    var filesExpirationGmt: Long = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }

    /**
     * No thread or seal assertion here directly, but a changed value reaches invalidateAll, which
     * performs both.
     */
    var customJson: JsonObject? = null
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var manifest: LandscapeManifest
        get() = _manifest
        set(value) {
            // Views are matched by id: a manifest view with no matching LandscapeViewInfo gets a
            // new one appended, existing ones are reused, and every matched view receives its
            // manifest part.
            assertThread()
            _manifest = value
            if (!value.isSealed) value.seal()
            hasManifest = true
            for (manifestView in value.views) {
                val id = manifestView.id
                var viewInfo = findViewById(id)
                if (viewInfo == null) {
                    viewInfo = LandscapeViewInfo(this)
                    viewInfo.id = id
                    views.add(viewInfo)
                }
                viewInfo.setManifest(manifestView)
            }

            // update default view manifest
            val defaultViewInfo = checkNotNull(findViewById(null))
            // The default view is the one whose id is null; checkNotNull throws if no such view
            // exists.
            defaultViewInfo.setManifest(value.defaultView)

            // assign custom checkbox repo
            val children = manifest.propertiesUi?.children
            children?.forEach { child ->
                if (child is LandscapeCheckBox && threadController == getWorkerThread()) {
                    child.repo = CustomJsonBooleanRepo(this, child.id, child.default)
                }
            }

            // Flags a manifest change on the pending delta and schedules validate.
            requestDelta().manifest = true

        }

    var trialTimestamp: Long = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }

    var trialDaysCounter: Int = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }

    var timestamp: Long = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }

    var openCounter = 0
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }

    /**
     * Plain field: changing it neither requests a delta nor notifies listeners.
     */
    var serverInfo: ServerLandscapeInfo? = null

    /**
     * Plain field like serverInfo; assigning it schedules no validate.
     */
    var serverVersionCheckTimestamp: Long = 0

    /**
     * local landscape path
     */
    var localPath: String? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            assertSeal()
            // The scheme checks run only when crash reporting is enabled; otherwise any value is
            // stored. The setter never invalidates.
            if (Config.crashReportingEnabled) {
                if (value != null && value.startsWith("file://")) throw IllegalArgumentException("path must NOT contain schema")
                if (id.startsWith("content://")) throw IllegalArgumentException("Document landscapes do NOT have local path")
            }
            field = value
        }

    var isRewardedTrial = false
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }

    var isRedownloadPending = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var isReloadPending = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()

        }

    var isNew = false
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    var isNotified = true
        set(value) {
            if (field == value) return
            field = value
            invalidateAll()
        }

    /**
     * Both get and set assert the owning thread, so listeners must be added from that thread.
     */
    var onChange = EventSignal<Event>(true)
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            field = value
        }

    /**
     * Per-view infos; defaultView reads index 0, while findViewById(null) finds the default by its
     * null id.
     */
    val views = ArrayList<LandscapeViewInfo>()

    var likeStatus = LikeStatus.DEFAULT
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
            invalidateAll()
        }

    /**
     * Selected by orientation code 1, while landscapeInfo is selected by 2, in getOrientationInfo
     * and setOrientationInfo.
     */
    private var portraitInfo = OrientationInfo()
    private var landscapeInfo = OrientationInfo()
    fun like() {
        assertThread()
        // Returning early when already liked means no delta is requested.
        if (likeStatus == LikeStatus.LIKED) return
        likeStatus = LikeStatus.LIKED
        invalidateAll()
    }

    override fun doSeal() {
        // Sealing the info also seals every view it holds.
        for (viewInfo in views) {
            viewInfo.seal()
        }
    }

    private val validate: Callback2 = object : Callback2 {
        override fun run() {
            assertThread()
            // Takes and clears the pending delta first, so changes made by listeners during
            // dispatch start a new delta and a new validate.
            var delta = delta ?: return
            this@LandscapeInfo.delta = null
            // A sealed snapshot is sent to the worker thread only when mainInfo is set and the
            // delta was not marked as a thread copy.
            if (this@LandscapeInfo::mainInfo.isInitialized && !delta.isThreadCopy) {
                var copy = copy()
                copy.seal()
                getWorkerThread().execute(LandscapeInfoMainInfoUpdateAction(this@LandscapeInfo, copy))
            }
            this@LandscapeInfo.onChange.dispatch(DeltaEvent(Event.create(), delta))
        }
    }

    /**
     * Created once, so every syncToMainInfo call returns the same task instance.
     */
    private val threadInitTask by lazy { ThreadInitTask() }

    internal val onMainInfoChange = LandscapeInfoMainInfoChangeListener(this)

    init {
        when {
            id.startsWith("file://") -> {
                localPath = id.replace("file://", "")
            }
            id.startsWith("assets://") -> {
                localPath = id.replace("assets://", "")
            }
             id.startsWith("document://") -> {
                localPath = StorageLocations.filesDirPath + "/" + id.removePrefix("document://")
            }
              id.startsWith("/") -> {
                throw IllegalStateException("Absolute file paths as id are not allowed. Id cannot start with \"/\"")
            }
        }
    }

    private val validateAction = DelayedAction(validate, "Landscape.validate()", threadController)
    /**
     * Linear scan returning the first view with an equal id; a null id matches the default view.
     */
    fun findViewById(id: String?): LandscapeViewInfo? {
        for (viewInfo in views) {
            if (viewInfo.id == id) return viewInfo
        }
        return null
    }

    val defaultView: LandscapeViewInfo
        get() {
            assertThread()
            // Throws IndexOutOfBoundsException when no views exist yet.
            return views[0]
        }

    /**
     * Returns the live object, so mutating its transform does not invalidate or notify.
     */
    fun getOrientationInfo(orientation: Int): OrientationInfo {
        assertThread()
        return when (orientation) {
            1 -> portraitInfo // portrait
            2 -> landscapeInfo // landscape
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    fun invalidateAll() {
        assertThread()
        assertSeal()
        // Every call also reschedules validate through requestDelta.
        requestDelta().all = true
    }

    val isPremium: Boolean
        get() {
            // These two fixed ids are always premium; any other id depends on serverInfo, and a
            // missing serverInfo means false.
            if ("com.yowindow.station" == id) return true
            if ("com.yowindow.ocean" == id) return true
            return serverInfo?.isPremium ?: false
        }

    val isContentUri: Boolean
        get() = isContentUrl(id)

    val isTrialMode: Boolean
        get() {
            // A zero counter means no trial. With trialDaysCounter 3 the window is 3 * 86400000 =
            // 259200000 ms, and the trial holds while less than that has passed since
            // trialTimestamp, or while trialTimestamp is empty.
            if (trialDaysCounter == 0) return false
            return DateTimeUtil.isEmpty(trialTimestamp) || nowMillis() - trialTimestamp < trialDaysCounter * 86400000L
        }

    fun disLike() {
        assertThread()
        if (likeStatus == LikeStatus.DISLIKED) return
        likeStatus = LikeStatus.DISLIKED
        invalidateAll()
    }

    val isLiked: Boolean
        get() = likeStatus == LikeStatus.LIKED

    /**
     * Reuses the pending delta if one exists. Once mainInfo is set, isThreadCopy is cleared, so
     * local changes are forwarded again. Each call reschedules validateAction.
     */
    fun requestDelta(): LandscapeInfoDelta {
        assertThread()
        var delta = delta
        if (delta == null) {
            delta = LandscapeInfoDelta(this)
            this.delta = delta
        }
        if (this::mainInfo.isInitialized) delta.isThreadCopy = false
        validateAction.schedule()
        return delta
    }

    /**
     * Default (hence required) view is always first.
     */
    fun setContent(ob: LandscapeInfo) {
        // Assigns the manifest first, so its view list is applied before the views are copied.
        assertThread()
        if (ob.hasManifest) {
            manifest = ob.manifest
        }
        serverInfo = ob.serverInfo
        // When counts differ, views are rebuilt as copies owned by this info; if ob has a
        // manifest, at most ob.manifest.views.size views are copied and the rest are skipped.
        if (views.size != ob.views.size) {
            views.clear()
            var i = 0
            for (viewInfo in ob.views) {
                if (ob.hasManifest && i >= ob.manifest.views.size) continue
                views.add(viewInfo.copy(this))
                i++
            }
        } else {
            // Equal counts copy content pairwise by index, so both lists must hold views in the
            // same order.
            var i = 0
            for (viewInfo in ob.views) {
                views[i].setContent(viewInfo)
                i++
            }
        }
        hasManifest = ob.hasManifest
        isNew = ob.isNew
        isNotified = ob.isNotified
        isRedownloadPending = ob.isRedownloadPending
        isReloadPending = ob.isReloadPending
        filesExpirationGmt = ob.filesExpirationGmt
        timestamp = ob.timestamp
        trialTimestamp = ob.trialTimestamp
        trialDaysCounter = ob.trialDaysCounter
        isRewardedTrial = ob.isRewardedTrial
        likeStatus = ob.likeStatus
        serverVersionCheckTimestamp = ob.serverVersionCheckTimestamp
        // A null localPath on the source keeps this instance's own path.
        if (ob.localPath != null) {
            localPath = ob.localPath
        }
        openCounter = ob.openCounter
        // Orientation infos are copied by content, not shared between the two instances.
        portraitInfo.setContent(ob.portraitInfo)
        landscapeInfo.setContent(ob.landscapeInfo)
        customJson = ob.customJson
    }

    /**
     * Stores the given object itself and requests no delta, so listeners are not notified.
     */
    fun setOrientationInfo(orientation: Int, info: OrientationInfo) {
        assertThread()
        when (orientation) {
            1 -> portraitInfo = info // portrait
            2 -> landscapeInfo = info // landscape
            else -> throw IllegalArgumentException("orientation=$orientation")
        }
    }

    fun syncToMainInfo(): Task2 {
        // Throws IllegalStateException when this info belongs to the worker thread and
        // isAvailable() is true; the returned task is not started here.
        check(!(threadController == getWorkerThread() && isAvailable()))
        return threadInitTask
    }

    /**
     * The new instance's init first derives localPath from the id, then setContent overwrites it
     * only when this one's path is non-null; the result is not sealed.
     */
    fun copy(): LandscapeInfo {
        assertThread()
        val result = LandscapeInfo(id)
        result.setContent(this)
        return result
    }

    /**
     * Runs any pending validate immediately instead of waiting for the scheduled DelayedAction.
     */
    fun apply() {
        assertThread()
        validateAction.runNow()
    }

    override fun toString(): String {
        val sb = StringBuilder().apply {
            append("\nid=")
            append(id)
            append("\nlocalPath=")
            append(localPath)
            append("\nisNew=")
            append(isNew)
            append("\nisNotified=")
            append(isNotified)
            append("\nisRedownloadPending=")
            append(isRedownloadPending)
            append("\nisReloadPending=")
            append(isReloadPending)
            append("\nisPremium=")
            append(isPremium)
            append("\nisLiked=")
            append(isLiked)
            append("\nfilesExpirationGmt=")
            append(DateTimeUtil.formatDateTime(filesExpirationGmt))
            append("\ntimestamp=")
            append(DateTimeUtil.formatDateTime(timestamp))
            append("\nserverVersionCheckTimestamp=")
            append(DateTimeUtil.formatDateTime(serverVersionCheckTimestamp))
            append("\ntrialTimestamp=")
            append(DateTimeUtil.formatDateTime(trialTimestamp))
            append("\ntrialDaysCounter=")
            append(trialDaysCounter)
            append("\nisRewardedTrial=")
            append(isRewardedTrial)
            append("\nlikeStatus=")
            append(likeStatus)
            append("\nopenCounter=")
            append(openCounter)
            append("\n        ")
        }
        // trimIndent drops the leading blank line and the trailing whitespace-only line before the
        // optional sections are appended.
        var text = sb.toString().trimIndent()
        if (hasManifest) {
            text += "\nmanifest...\n" + manifest
        }
        if (serverInfo != null) {
            text += "\nserverInfo...\n" + serverInfo
        }
        if (portraitInfo.transform != null) {
            text += "\nportraitInfo...\n" + portraitInfo.toJsonString()
        }
        if (landscapeInfo.transform != null) {
            text += "\nlandscapeInfo...\n" + landscapeInfo.toJsonString()
        }

        for ((i, viewInfo) in views.withIndex()) {
            text += "\nview$i" + "\n" + viewInfo
        }
        return text
    }

    fun dispose() {
        // Listener removal is posted to the worker thread, not done synchronously, and does
        // nothing if mainInfo was never set.
        getWorkerThread().execute {
            if (this::mainInfo.isInitialized) {
                mainInfo.onChange.removeListener(onMainInfoChange)
            }
        }
    }

    val isNative: Boolean
        get() = isNative(id)

    companion object {
        const val PHOTO_FILE_NAME = "photo.jpg"
        const val MIME_TYPE = "application/yowindow"
        const val FILE_EXTENSION = "yla"
        const val FILE_NAME_SUFFIX = ".$FILE_EXTENSION"
        const val MANIFEST_FILE_NAME = "landscape.ywlj"
        const val MANIFEST_FILE_EXTENTION = "ywlj"
        const val THUMBNAIL_FILE_SUFFIX = ".thumb_new2"
        const val PARALLAX_MAP_FILE_NAME = "parallax_map.jpg"
        const val MASK_FILE_NAME = "mask.png"
        const val WATER_MASK_FILE_NAME = "water_mask.png"
        const val DEPTH_MAP_FILE_NAME = "depth_map.jpg"
        const val TYPE_PICTURE = "picture"
        const val TYPE_PLUGIN = "plugin"

        @JvmStatic
        fun isLocal(landscapeId: String): Boolean {
            // Content, document and http ids are not local by this test.
            return landscapeId.startsWith("file://") || landscapeId.startsWith("assets://")
        }

        @JvmStatic
        fun isRemote(landscapeId: String): Boolean {
            return landscapeId.startsWith("http:") || landscapeId.startsWith("https:")
        }

        @JvmStatic
        fun normalizeId(id : String?) : String? {
            if (id == null) return null
            var normalId = id
            if (normalId.indexOf("file://") == 0) {
                normalId = normalId.substring(7)
            }
            if (normalId.indexOf("assets://") == 0) {
                normalId = normalId.substring(9)
            }
            return normalId
        }

        @JvmStatic
        fun buildLandscapeIdForLocalAbsolutePath(absolutePath: String) : String {
            return "file://$absolutePath"
        }

        @JvmStatic
        fun isAssetsUrl(landscapeId: String): Boolean {
            return landscapeId.startsWith("assets://")
        }

        @JvmStatic
        fun isContentUrl(landscapeId: String): Boolean {
            return landscapeId.startsWith("content://")
        }

        fun isNative(landscapeId : String) : Boolean {
            return NativeLandscapeIds.isNative(landscapeId)
        }
    }

}
