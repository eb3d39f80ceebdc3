/*
 * In debug mode with bitmap logging on, counts frames and, on the first and every 200th frame
 * after it, posts a worker-thread task that logs the bitmap manager's item description.
 */
package app.gl

import app.bitmap.BitmapManager
import app.core2.Config
import app.core2.getWorkerThread
import app.core2.logInfo
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.SpriteBatch

internal class FrameStatsLogger(renderer: MpPixiRenderer) : SpriteBatch(renderer) {
    companion object {
        /**
         * Kept in the companion, so all instances advance one shared count.
         */
        private var frameCount = 0
    }

    override fun onFrame() {
        if (!Config.debugMode || !BitmapManager.isLogEnabled) return
        if (frameCount % 200 == 0) {
            getWorkerThread().post(BitmapStatsLambda)
        }
        frameCount++
    }

    private object BitmapStatsLambda: () -> Unit {
        override fun invoke() {
            logInfo("""
    BitmapManager...
    ${BitmapManager.describeItems()}
    """.trimIndent())
        }
    }
}
