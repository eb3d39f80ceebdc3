/*
 * Records one TileState per tile, time moment and layer, refusing changes that move a tile down
 * from a loaded state. Tiles never recorded read as DEFAULT.
 */
package app.radar2

import app.core2.Config
import app.core2.CrashReporter

class TileStateTracker {
    private val tileState = HashMap<String, TileState>()

    fun updateTileState(tileParams: TileParams, state: TileState) {
        val key: String = createKey(tileParams)
        val oldState = this.tileState[key] ?: TileState.DEFAULT
        // Setting the current state again is a no-op and is never checked as a transition.
        if (oldState === state) {
            return
        }
        // Refused: LOADED_HIGH_RES to LOADING, LOADED_LOW_RES, DEFAULT or ERROR, and
        // LOADED_LOW_RES to DEFAULT or ERROR. LOADED_LOW_RES to LOADING or LOADED_HIGH_RES is
        // allowed.
        val invalidTransition = oldState == TileState.LOADED_HIGH_RES &&
                (state == TileState.LOADING ||
                        state == TileState.LOADED_LOW_RES ||
                        state == TileState.DEFAULT) ||
                oldState == TileState.LOADED_LOW_RES &&
                (state == TileState.DEFAULT ||
                        state == TileState.ERROR) ||
                oldState == TileState.LOADED_HIGH_RES &&
                (state == TileState.ERROR)

        val message = "Invalid state change $oldState -> $state"
        // With crash reporting enabled the caller gets the exception; otherwise it is logged and
        // the old state is kept.
        if (invalidTransition) {
            if (Config.crashReportingEnabled) {
                throw IllegalStateException("Invalid state change $oldState -> $state")
            } else {
                CrashReporter.logException(IllegalStateException(message))
                return
            }
        }
        this.tileState[key] = state
    }

    private fun createKey(tileParams: TileParams): String {
        // The time moment enters through its toString, which is the label plus isNow, so two
        // moments with equal millis but different isNow flags map to different keys.
        return tileParams.x.toString() + ", " + tileParams.y + ", " + tileParams.zoom + ", " + tileParams.timeMoment + ", " + tileParams.api.index
    }

    fun getTileState(tileParams: TileParams): TileState {
        val key: String = createKey(tileParams)
        return this.tileState[key] ?: TileState.DEFAULT
    }

    fun getState(tileParams: TileParams): TileState = getTileState(tileParams)
    fun setState(tileParams: TileParams, state: TileState) = updateTileState(tileParams, state)
}
