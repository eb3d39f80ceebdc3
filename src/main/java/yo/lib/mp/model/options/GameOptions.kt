/*
 * Builds the game options tree: a root node named game with a single child, football, which keeps
 * a seen flag, a prize-granted flag and a Long high score. Each football value sits behind an
 * observer delegate that calls invalidateOnChange after every assignment.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonHelper

object GameOptions : OptionsNode("game") {
    val football = Football

    init {
        // Registering the child here lets the root node reach football when the tree is read or
        // written.
        addChild(football)
    }

    object Football : OptionsNode("football") {
        var isSeen by GameOptionsFootballIsSeenObserver(false, this)
        var isPrizeGranted by GameOptionsFootballIsPrizeGrantedObserver(false, this)
        var highScore by GameOptionsFootballHighScoreObserver(0L, this)

        /**
         * Missing values fall back to false, false and 0; each assignment runs through a delegate,
         * so loading also reports changes.
         */
        override fun doReadJson(json: JsonObject?) {
            isSeen = JsonHelper.getBooleanOr(json, "seen", false)
            isPrizeGranted = JsonHelper.getBooleanOr(json, "prizeGranted", false)
            highScore = JsonHelper.getLongOr(json, "highScore", 0L)
        }

        /**
         * Keys match those read above, so a write followed by a read restores the same three
         * values.
         */
        override fun doWriteJson(parent: MutableMap<String, JsonElement>) {
            JsonHelper.putBoolean(parent, "seen", isSeen)
            JsonHelper.putBoolean(parent, "prizeGranted", isPrizeGranted)
            JsonHelper.putLong(parent, "highScore", highScore)
        }
    }
}
