/*
 * Holds one landscape item, fetches that item's server-side info and sends like or dislike votes
 * for it, and reports progress through two listener callbacks. applyArgs must run first. It parses
 * the item, attaches its LandscapeInfo and then starts loadServerInfo. While a request runs, its
 * task is kept in its own field. For a load, this stops a second request from starting; for a
 * vote, a second call fails its check. Each finish handler merges the results into the item's
 * info, applies it, clears the field and signals TriState.isState0(). cancelRequests, which
 * dispose also reaches, drops both listeners, detaches the finish handlers and cancels any running
 * task.
 */
package app.landscape.info

import app.core2.Config
import app.core2.writeLog
import app.organizer.LandscapeViewItem
import app.state3.TriState
import androidx.lifecycle.ViewModel
import app.util2.PropertyBag
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUploadTask
import rs.lib.mp.task.Task2
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.ServerLandscapeInfo
import yo.lib.mp.model.server.YoServer

class ServerInfoViewModel: ViewModel() {
    /**
     * Called with TriState.isState1() when a load starts or is already running, and with
     * TriState.isState0() when it ends or the info is already present.
     */
    var loadedListener: ((TriState)->Unit)? = null
    var likedListener: ((TriState)->Unit)? = null
    lateinit var landscapeItem: LandscapeViewItem
        private set
    private var serverInfo: ServerLandscapeInfo? = null
    /**
     * Each request field is non-null only while its task runs; its finish handler and
     * cancelRequests reset it to null.
     */
    private var likeRequest: Task2? = null
    private var loadRequest: Task2? = null

    private fun loadServerInfo() {
        writeLog("LandscapeOrganizer::ServerInfoViewModel", "loadServerInfo: $landscapeItem")
        // A load that is already in flight is not restarted; the listener just hears the busy
        // state again.
        if (loadRequest != null) {
            this.loadedListener?.invoke(TriState.isState1())
            return
        }
        if (serverInfo != null) {
            this.loadedListener?.invoke(TriState.isState0())
            return
        }
        this.loadedListener?.invoke(TriState.isState1())
        // The yo.landscapeServerUrl system property overrides the base URL, and the landscape id
        // goes in the lid query parameter.
        val rq = (System.getProperty("yo.landscapeServerUrl") ?: "http://content.example") + "/api/landscape_info?lid=" + landscapeItem.landscapeId
        val task = JsonDownloadTask(rq)
        // The handler runs whether or not JSON arrived; without JSON the item's info stays as it
        // was, but the listener still hears the end state.
        task.onFinishSignal.add {
            val json = task.jsonObject
            if (json != null) {
                val serverInfo = ServerLandscapeInfo.fromServerJson(json)
                val h = landscapeItem.info ?: throw IllegalStateException("Required value was null.")
                // The premium flag is carried over from the previous server info rather than taken
                // from the response, so a reload keeps it.
                h.serverInfo?.let { serverInfo.isPremium = it.isPremium }
                h.serverInfo = serverInfo;
                h.invalidateAll()
                h.apply()
            }
            this.loadRequest = null
            this.loadedListener?.invoke(TriState.isState0())
        }
        // The field is set before start, so a task that finishes at once still clears it in its
        // handler.
        loadRequest = task
        task.start()
    }

    fun cancelRequests() {
        this.loadedListener = null
        this.likedListener = null
        // The finish handlers are removed before cancelling, so no handler here resets fields or
        // calls listeners afterwards.
        likeRequest?.let{
            it.onFinishSignal.removeAll()
            it.cancel()
            likeRequest = null
        }
        loadRequest?.let {
            it.onFinishSignal.removeAll()
            it.cancel()
            loadRequest = null
        }
    }

    /**
     * Only the types "native" and "author" count as not custom; any other type value returns true.
     */
    fun isCustomLandscape(): Boolean {
        val t = landscapeItem.type
        return "native" != t && "author" != t
    }

    fun sendLikeVote(value: Boolean) {
        // Only one vote may run at a time: calling again before the previous task finishes throws
        // IllegalStateException.
        check(this.likeRequest == null)
        this.likedListener?.invoke(TriState.isState1())
        // value picks /api/like or /api/dislike, and the client id and landscape id go in the cid
        // and lid parameters.
        val rq = (System.getProperty("yo.landscapeServerUrl") ?: "http://content.example") + (if (value) "/api/like" else "/api/dislike") + "?cid=" + YoServer.clientId + "&lid=" + landscapeItem.landscapeId
        val task = JsonUploadTask(rq)
        task.onFinishSignal.add {
            val json = task.result
            // Only a JSON object result is used; any other result skips the update but still
            // clears likeRequest and signals the end state.
            if (json is JsonObject) {
                val h = landscapeItem.info ?: throw IllegalStateException("Required value was null.")
                val serverInfo = ServerLandscapeInfo.fromServerJson(json)
                if (value) {
                    h.like()
                } else {
                    h.disLike()
                }
                // In debug mode a missing server info fails fast; otherwise a fresh
                // ServerLandscapeInfo takes its place.
                if (Config.debugMode) {
                    checkNotNull(h.serverInfo)
                }
                val curInfo = h.serverInfo ?: ServerLandscapeInfo()
                // Only the likes count comes from the response; the other fields of the stored
                // server info are kept.
                curInfo.likesCount = serverInfo.likesCount
                h.serverInfo = curInfo
                h.invalidateAll()
                h.apply()
            }
            likeRequest = null
            likedListener?.invoke(TriState.isState0())
        }
        this.likeRequest = task
        task.start()
    }

    fun applyArgs(args: PropertyBag) {
        // Throws IllegalArgumentException when the bag holds no "item" string.
        val itemJson = args.getString("item") ?: throw IllegalArgumentException("Required value was null.")
        val parsed = LandscapeViewItem.parse(itemJson)
        // The shared info for the item's key is reused, so every holder of that key sees one
        // object; a new one is registered only when none exists.
        var info = LandscapeInfoCollection.get(parsed.key)

        if (info == null) {
            info = LandscapeInfo(parsed.key)
            LandscapeInfoCollection.put(info)
        }
        parsed.info = info
        this.landscapeItem = parsed
        this.loadServerInfo()
    }

    fun dispose() {
        this.cancelRequests()
    }
}
