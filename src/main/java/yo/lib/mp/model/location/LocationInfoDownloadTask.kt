/*
 * Downloads one location's server description as a composite of JSON download tasks, fetching its
 * city first when needed, and merges the result into LocationInfoCollection. doInit starts the
 * primary request; onPrimaryTaskFinish checks the response and onPrimaryTaskSuccess decides
 * whether the city info is missing or stale by its digest. If so, loadCityInfo adds a second task
 * whose result goes through onCityTaskSuccess. Either path ends in onDownloadFinish, which creates
 * or refreshes the primary LocationInfo, marks landscape items as new or outdated, and applies
 * both the info and the collection. primaryLocationNode carries the primary JSON across the
 * optional city step.
 */
package yo.lib.mp.model.location

import app.core2.CrashReporter
import app.core2.getWorkerThread
import app.core2.logError
import app.download.UrlUtils
import i18n.Strings
import app.util2.TextUtils2
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.server.YoServer

class LocationInfoDownloadTask(val request: ServerLocationInfoRequest) : CompositeTask() {
    private var primaryTask: JsonDownloadTask? = null
    private var cityTask: JsonDownloadTask? = null
    @JvmField
    var manual = false
    var info: LocationInfo? = null
        private set
    private var onPrimaryTaskFinishCalled = false
    private var primaryLocationNode: JsonObject? = null
    @JvmField
    var altitude = Double.NaN
    @JvmField
    var accuracy = Float.NaN

    init {
        // The task must be created on the worker thread, the same thread LocationInfoCollection
        // checks.
        getWorkerThread().checkThread()
        name = "LocationInfoDownloadTask"
        label = "Loading location details..."
    }

    override fun doInit() {
        val url: String = createUrlRequest(request)
        val task = JsonDownloadTask(url)
        task.manual = manual
        task.userCanRetryAfterError = userCanRetryAfterError
        task.onFinishCallback = onPrimaryTaskFinish
        add(task)
        primaryTask = task
    }

    /**
     * array is the landscape list as it was before readServerNode replaced it. For example, a
     * local item with version 3 against a server item with version 5 is flagged isReloadRequired
     * and added to the delta. A server item absent from the old list is flagged isNew. When the
     * info was just created, array is null and nothing is marked.
     */
    private fun checkLandscapeUpdates(info: LocationInfo, array: Array<ServerLocationInfo.LandscapeItem>?) {
        val serverLandscapeItems = info.serverInfo.landscapeItems

        if (serverLandscapeItems == null || array == null) return

        val delta = info.requestDelta()
        val newArray = listOf(*array)
        for (serverLi in serverLandscapeItems) {
            // Matching relies on LandscapeItem equality, not on comparing versions.
            val localIndex = newArray.indexOf(serverLi)
            if (localIndex == -1) {
                serverLi.isNew = true
                delta.landscapeItems.add(serverLi)
                continue
            }
            val localLi = array[localIndex]
            serverLi.isReloadRequired = false
            if (localLi.version < serverLi.version) {
                serverLi.isReloadRequired = true
                delta.landscapeItems.add(serverLi)
            }
        }
    }

    private fun loadCityInfo(id: String) {
        val myRequest = ServerLocationInfoRequest(id)
        myRequest.isBackground = request.isBackground
        myRequest.isForceUpdate = request.isForceUpdate
        // A missing clientItem is only reported, and the city request is still sent without it.
        if (request.clientItem == null) {
            CrashReporter.recordException(IllegalStateException("myRequest.clientItem missing"))
        }
        myRequest.clientItem = request.clientItem
        myRequest.isBackground = request.isBackground
        val url = createUrlRequest(myRequest)
        val task = JsonDownloadTask(url)
        task.manual = manual
        task.userCanRetryAfterError = userCanRetryAfterError
        task.onFinishSignal.addOnceListener(onCityTaskFinish)
        add(task)
        cityTask = task
    }

    private fun onPrimaryTaskSuccess(task: JsonDownloadTask, json: JsonObject?) {
        if (json == null) throw IllegalStateException("json is null")
        val locationNode = JsonHelper.getObject(json, "l")
        val locationId = LocationId.normalizeIdOrNull(JsonHelper.getStringOrNull(locationNode, "id"))
        if (locationId == null) {
            CrashReporter.setString("url", task.url)
            throw IllegalStateException(
                """
    id is null
    locationNode...
    ${JsonHelper.encodePretty(locationNode)}, json...
    $json
    """.trimIndent()
            )
        }
        primaryLocationNode = locationNode
        val cityId = JsonHelper.getStringOrNull(locationNode, "city")
        val cityDigest = JsonHelper.getStringOrNull(locationNode, "e_city_digest")
        // The city is reloaded when it is not stored yet or when its digest differs from
        // e_city_digest, and then finishing waits for the city task. This also stores the city
        // before onDownloadFinish calls put for the primary location, which matters because put
        // throws for a district whose city is absent. With no digest in the response, the stored
        // city is kept and only a report is made.
        if (cityId != null) {
            val cityInfo = LocationInfoCollection.getOrNull(cityId)
            if (cityInfo == null) {
                loadCityInfo(cityId)
                return
            }
            if (cityDigest != null) {
                if (cityInfo.serverInfo.digest != cityDigest) {
                    loadCityInfo(cityId)
                    return
                }
            } else {
                CrashReporter.setString("request", request.toString())
                CrashReporter.recordException(IllegalStateException("LocationInfoDownloadTask.onPrimaryTaskSuccess(), city digest missing"))
            }
        }
        onDownloadFinish(null)
    }

    private val onPrimaryTaskFinish: Task2.OnFinishCallback = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as JsonDownloadTask
            this@LocationInfoDownloadTask.onPrimaryTaskFinishCalled = true
            // A failed primary task ends here without touching the collection.
            if (!task.isSuccess) {
                return
            }
            if (task.json == null) {
                CrashReporter.setBoolean("task.isCancelled()", task.isCancelled)
                CrashReporter.setString("task.getUri()", task.url)
                CrashReporter.recordException(IllegalStateException("task.getJson() is null, though task is success"))
            }
            val json = task.json
            // A null json, already reported above, also takes this branch and finishes the whole
            // task with an error.
            if (json !is JsonObject) {
                this@LocationInfoDownloadTask.errorFinish(RsError("error", Strings.get("Error"), "Not a json object"))
                return
            }
            this@LocationInfoDownloadTask.onPrimaryTaskSuccess(task, json.jsonObject)
        }
    }

    private val onCityTaskFinish = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            val event = e as TaskEvent
            val task = event.task as JsonDownloadTask
            // Cancelling the city download cancels this composite task as well, unless it is
            // already cancelled.
            if (task.isCancelled) {
                if (!isCancelled) {
                    cancel()
                }
                return
            }
            if (!task.isSuccess) {
                return
            }
            val json = task.json?.jsonObject
            this@LocationInfoDownloadTask.onCityTaskSuccess(json)
        }
    }

    private fun onCityTaskSuccess(json: JsonObject?) {
        val locationNode = JsonHelper.getObject(json, "l")
        if (locationNode == null) {
            throw IllegalStateException(
                """
     locationNode is null, myCityTask.url=${cityTask?.url}, json...
     $json
     """.trimIndent()
            )
        }
        val locationId = LocationId.normalizeIdOrNull(JsonHelper.getStringOrNull(locationNode, "id"))
        var info = LocationInfoCollection.getOrNull(locationId)
        // Reuses the stored city object and marks it wholly changed, so existing references see
        // the new server data.
        if (info != null) {
            val serverInfo = info.serverInfo
            serverInfo.readServerNode(locationNode)
            info.requestDelta().all = true
        } else {
            val serverInfo = ServerLocationInfo(locationNode)
            info = LocationInfo(serverInfo)
            LocationInfoCollection.put(info)
        }
        onDownloadFinish(info)
    }

    private fun onDownloadFinish(cityInfo: LocationInfo?) {
        val locationNode = primaryLocationNode
        // Reaching here without a primary node means the primary task never completed
        // successfully, so the crash message includes that state.
        if (locationNode == null) {
            throw IllegalStateException("myPrimaryLocationNode is null, request=" + request + ", myOnPrimaryTaskFinishCalled=" + onPrimaryTaskFinishCalled + ", myPrimaryTask.isSuccess()=" + if (primaryTask != null) primaryTask?.isSuccess else "null")
        }
        val locationId = LocationId.normalizeIdOrNull(JsonHelper.getStringOrNull(locationNode, "id"))
        if (locationId == null) {
            CrashReporter.setString("request", request.toString())
            CrashReporter.setString("node", JsonHelper.encodePretty(primaryLocationNode))
            CrashReporter.recordException(IllegalStateException("LocationInfoDownloadTask.doFinish(), node.id is null"))
            // Returns without setting info or applying anything.
            return
        }
        var info = LocationInfoCollection.getOrNull(locationId)
        val array: Array<ServerLocationInfo.LandscapeItem>?
        if (info != null) {
            val serverInfo = info.serverInfo
            // Captured before readServerNode so checkLandscapeUpdates can compare old and new
            // items.
            array = serverInfo.landscapeItems
            serverInfo.readServerNode(locationNode)
            info.requestDelta().all = true
        } else {
            val serverInfo = ServerLocationInfo(primaryLocationNode)
            info = LocationInfo(serverInfo)
            LocationInfoCollection.put(info)
            array = null
        }
        this.info = info

        // Hand the landscape over to the city when the city has none of its own
        if (cityInfo != null) {
            val landscapeId = info.landscapeId
            // The landscape moves only when the primary has one and the city has none. Otherwise
            // both keep their own landscape.
            if (landscapeId != null && cityInfo.landscapeId == null) {
                cityInfo.setLandscapeId(landscapeId)
                info.setLandscapeId(null)
            }
        }
        checkLandscapeUpdates(info, array)
        // info.apply runs first so its delta is queued in pendingDeltas before the collection
        // dispatches its change.
        info.apply()
        LocationInfoCollection.apply()
    }

    companion object {
        private fun createUrlRequest(request: ServerLocationInfoRequest): String {
            val server = YoServer
            val b = server.formatBaseUrlForWorldRequest()
            // Full detail is requested explicitly only from servers below version 2.
            if (YoServer.version < 2) {
                b.append("&detail=full")
            }
            var id = request.id
            // An id takes priority over coordinates; if neither is present, the error is logged
            // and the URL is still built without a location.
            if (id != null) {
                id = UrlUtils.encodeUrlComponent(id)
                b.append("&id=")
                b.append(id)
            } else if (request.haveCoordinates()) {
                b.append("&lat=")
                b.append(LocationManager.formatLatitudeOrNull(request.latitude.toDouble()))
                b.append("&lon=")
                b.append(LocationManager.formatLongitudeOrNull(request.longitude.toDouble()))
            } else {
                logError("poor ServerLocationInfoRequest")
            }
            if (request.isBackground) {
                b.append("&background")
            }
            if (request.isForceUpdate) {
                // A random value per forced request makes the URL unique so a cached response
                // cannot be reused.
                val randomHexId = TextUtils2.randomHexId()
                b.append("&no_cache=")
                b.append(randomHexId)
            }
            if (request.clientItem != null) {
                b.append("&citem=" + request.clientItem)
            }
            // Format and client id always come last, after every optional parameter.
            b.append("&output=json&format=2")
            b.append(server.formatClientIdPostfix())
            return b.toString()
        }
    }
}
