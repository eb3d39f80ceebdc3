/*
 * Runs a leak check that only acts in debug mode once the host reports it is inactive. For any
 * items still in BitmapManager and any pixel buffers still tracked by BaseBitmap, it logs a
 * description, attaches it to crash reports under its own key, and logs an error.
 */
package app.preload

import app.bitmap.BaseBitmap
import app.bitmap.BitmapManager
import app.core.AppHost
import app.core2.Config
import app.core2.CrashReporter
import app.core2.logError
import app.core2.logInfo

/**
 * Reports bitmaps and pixel buffers that are still alive after the window is disposed.
 */
internal object DisposeCheck : () -> Unit {
    override operator fun invoke() {
        // Both conditions must hold, debug mode on and the host inactive, before BitmapManager or
        // BaseBitmap is queried.
        if (Config.debugMode) {
            if (!AppHost.getInstance().isActive) {
                if (BitmapManager.hasItems()) {
                    logInfo("""
        BitmapManager...
        ${BitmapManager.describeItems()}
        """.trimIndent())
                    CrashReporter.setString("items", BitmapManager.describeItems())
                    logError("YoWindow.dispose() Items left in BitmapManager")
                }
                // Any positive tracked count triggers the buffer report. This check does not
                // depend on the BitmapManager result above.
                if (BaseBitmap.trackedCount > 0L) {
                    logInfo("""
        RsBitmap.keys...
        ${BaseBitmap.dumpTrackedKeys()}
        """.trimIndent())
                    CrashReporter.setString("buffers", BaseBitmap.dumpTrackedKeys())
                    logError("YoWindow.dispose() Pixel buffers left in memory.")
                }
            }
        }
    }
}
