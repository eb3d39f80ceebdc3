/*
 * Loads stored locations and location-manager properties from the options database and registers
 * them in the shared location info collection. doStart runs DbTransaction on the default
 * dispatcher. Back in the launched block it checks cancellation and the rollback error, sets the
 * first-launch flag, passes the read map to addLocationInfos, feeds the properties JSON to the
 * repository and calls done. addLocationInfos registers each info, putting a district's city in
 * first, and adds a built-in record when one fixed id was not stored. doFinish then has the
 * manager apply the loaded state.
 */
package yo.lib.mp.model.location

import app.core2.CrashReporter
import app.core2.getTaskScheduler
import app.core2.getWorkerThread
import app.core2.logError
import app.core2.logInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class LocationManagerLoadTask(val locationManager: LocationManager) : Task2() {
    override fun doStart() {
        runBlocking {
            // The inner runBlocking lets the suspending withContext call run here and blocks this
            // thread until the read and all later steps complete.
            getTaskScheduler().launch(Dispatchers.Main) {
                runBlocking {
                    try {
                        val dbTransaction = withContext(Dispatchers.Default) {
                            DbTransaction().also {
                                it.run()
                            }
                        }
                        // A cancelled task returns without calling done or errorFinish, so nothing
                        // read is installed.
                        if (isCancelled) return@runBlocking
                        // error is set only by the transaction's rollback hook; in that case
                        // nothing from the read is applied.
                        dbTransaction.error?.let {
                            errorFinish(it)
                            return@runBlocking
                        }
                        // No stored location rows at all means first launch.
                        locationManager.repository.isFirstLaunch = dbTransaction.locationMap.isEmpty()
                        addLocationInfos(dbTransaction.locationMap)
                        // json stays null when no "location" row exists in the json map, and then
                        // the repository keeps its current properties.
                        dbTransaction.json?.let { locationManager.repository.readJson(it) }
                        done()
                    } catch (e: Exception) {
                        val text = e.stackTraceToString()
                        logError(text)
                        // The stack trace is logged here, and the exception is still rethrown so
                        // the failure is not swallowed.
                        throw e
                    }
                }
            }
        }
    }

    fun addLocationInfos(readLocationMap: HashMap<String, LocationInfo>) {
        // The collection is only touched on the worker thread, and this check enforces that.
        getWorkerThread().checkThread()

        val locationMap = LinkedHashMap<String, LocationInfo>()
        for ((key, value) in readLocationMap) {
            // Only these copies go into the collection, not the objects in readLocationMap.
            val info = value.copy()
            locationMap[key] = info
        }

        // LocationInfo can depend on cityInfo, which is also LocationInfo.
        // A missing city info is taken from the read map and put into the collection.
        for ((id, info) in locationMap) {
            info.threadController = getWorkerThread()
            val serverInfo = info.serverInfo
            // A district needs its city registered first. For example, if district A has cityId B
            // and B is not yet in the collection but is in the map, B is put before A.
            if (serverInfo.isDistrict) {
                val cityId = LocationId.normalizeIdOrNull(serverInfo.cityId)
                var cityInfo = LocationInfoCollection.getOrNull(cityId)
                cityInfo?.threadController = getWorkerThread()
                if (cityInfo == null) {
                    cityInfo = locationMap[cityId]
                    if (cityInfo == null) {
                        val crashReporter = CrashReporter
                        crashReporter.setString("id", id)
                        crashReporter.setString("cityId", cityId)
                        crashReporter.recordException(IllegalStateException("cityInfo missing"))
                        // This returns from the whole method, so later entries and the built-in
                        // record are skipped.
                        return
                    }
                    LocationInfoCollection.put(cityInfo)
                }
            }
            // An id already in the collection keeps its existing info, and the one read here is
            // dropped.
            val existingInfo = LocationInfoCollection.getOrNull(id)
            if (existingInfo == null ) {
                LocationInfoCollection.put(info)
            }
        }

        // add missing Oxford
        if (!readLocationMap.containsKey("gn:2640729")) {
            // The record is added only when the id was not among the stored rows. If parsing
            // fails, a RuntimeException is thrown instead of adding a partial record.
            val oxfordJson = JsonHelper.parseElement("""        {
            "landscape": "com.yowindow.village",
		    "server": {
                "id": "gn:2640729",
                "name": "Oxford",
                "path": "2635167/6269131/2640729",
                "latitude": "51.75",
                "longitude": "-1.26",
                "e_time_zone": "01:00",
                "season_map": "02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter",
                "icao": "EGTK",
                "e_digest": "c2f98733a6e2bbcce98286a1694b0d47_01:00"
            }
        }""").jsonObject

            val info = LocationInfo(null)
            if (!info.readJson(oxfordJson)) {
                throw RuntimeException("oxford data are broken")
            }
            LocationInfoCollection.put(info)
        }
    }


    override fun doFinish(e: TaskEvent) {
        // Only a successful finish reaches apply; require throws otherwise.
        require(isSuccess())
        locationManager.apply()
    }

    // Reads the stored location infos and the location manager properties in one database transaction.
    class DbTransaction : Runnable {
        /**
         * Set only by the afterRollback hook.
         */
        var error: RsError? = null
        var json: JsonObject? = null
        /**
         * Keyed by each row's locationId; if ids repeat, the last row read wins.
         */
        val locationMap = HashMap<String, LocationInfo>()

        override fun run() {
            logInfo("DbTransaction.run()")
            val db = MpOptionsDatabaseAccess.db
            db.transaction {
                // If the body throws, the transaction rolls back and this hook records the failure
                // and sets error.
                afterRollback {
                    logInfo("afterRollback()")
                    CrashReporter.recordException(IllegalStateException("jsonMap transaction error, LocationManager properties were not loaded."))
                    error =  RsError("error", "Error")
                }
                afterCommit {
                    logInfo("afterCommit()")
                }

                try {
                    val x = db.jsonMapQueries.get("location").executeAsOneOrNull()
                    val string = x?.value
                    if (string != null) {
                        json = JsonHelper.parseObject(string)
                    }
                    val rows = db.locationQueries.getAll().executeAsList()
                    for (row in rows) {
                        val info = LocationInfo.parseJsonString(row.json)
                        val id = row.locationId
                        locationMap[id] = info
                    }
                } catch (e: Exception) {
                    val message = e.stackTraceToString()
                    logError(message)
                    // Rethrowing is what makes the transaction roll back, so the afterRollback
                    // hook runs.
                    throw e
                }
            }
            logInfo("DbTransaction.run() finished")
        }

    }

}
