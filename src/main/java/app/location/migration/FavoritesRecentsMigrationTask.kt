/*
 * Merges the favorites and recents sections of a legacy locations JSON into one options record.
 * doNeed reports whether either path exists, and doRun reads the same two paths again on its own.
 * doRun builds an ordered map from them, serializes it and inserts it into the jsonMap table under
 * "location" inside one transaction.
 */
package app.location.migration

import app.core2.CrashReporter
import app.core2.getTaskScheduler
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.task.CoroutineTask
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Copies the entries of "favoriteLocations" and the "recentLocations" object into one JSON object
 * and writes it to the options database under the `location` key.
 */
class FavoritesRecentsMigrationTask(
    private val locationsJson: JsonObject?,
) : CoroutineTask(getTaskScheduler()) {
    override fun doNeed(): Boolean {
        val favoritesJson = JsonHelper.getByPath(locationsJson, "favoriteLocations")
        val recentsJson = JsonHelper.getByPath(locationsJson, "recentLocations")
        return favoritesJson != null || recentsJson != null
    }

    override fun doRun() {
        val locationOptions = LinkedHashMap<String, JsonElement>()

        val favoritesJson = JsonHelper.getByPath(locationsJson, "favoriteLocations")
        if (favoritesJson != null) {
            // Encoding and then re-parsing turns the found element into a JsonObject whose entries
            // can be iterated, and each favorites key is copied to the top level of the result.
            val favoritesString = JsonHelper.encodePretty(favoritesJson)
            val favoritesObj = JsonHelper.parseObject(favoritesString)
            for ((key, value) in favoritesObj) {
                locationOptions[key] = value
            }
        }

        val recentsJson = JsonHelper.getByPath(locationsJson, "recentLocations")
        if (recentsJson != null) {
            val recentsString = JsonHelper.encodePretty(recentsJson)
            // Recents stay nested under their own key, and this runs after the favorites loop, so
            // a favorites entry named "recentLocations" would be replaced here.
            JsonHelper.putObject(locationOptions, "recentLocations", JsonHelper.parseObject(recentsString))
        }

        // LinkedHashMap keeps insertion order, so favorites keys come first in the stored JSON and
        // "recentLocations" comes last.
        val locationOptionsString = JsonHelper.encodePretty(JsonObject(locationOptions))
        val db = MpOptionsDatabaseAccess.db
        val optionsStore = db.jsonMapQueries
        optionsStore.transaction {
            // A rollback is only reported to CrashReporter, and nothing here retries the insert.
            afterRollback {
                CrashReporter.report(IllegalStateException("jsonMap transaction error, LocationManager properties were not saved."))
            }
            afterCommit {}
            optionsStore.insert("location", locationOptionsString)
        }
    }
}
