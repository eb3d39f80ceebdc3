/*
 * Handles the finish event of a sprite tree download. It logs the result, and on success it gives
 * the tree to the sea life part. A download that was cancelled or failed is logged and leaves the
 * part's tree unchanged.
 */
package app.ocean

import app.core2.logInfo
import rs.lib.mp.pixi.SpriteTreeDownloadTask
import rs.lib.mp.task.TaskEvent

internal class OceanLifePartServerTaskHandler(
    private val ocean: OceanLifePart,
    private val task: SpriteTreeDownloadTask
) : (TaskEvent) -> Unit {
    override fun invoke(event: TaskEvent) {
        logInfo("OceanLifePart.serverTask finish")
        if (task.isCancelled || task.error != null) {
            logInfo("serverTask failed, cancelled=${task.isCancelled}, error=${task.error}")
            return
        }
        // A download that finished with no error and no cancel must have a tree, or this throws.
        val data = requireNotNull(task.spriteTree)
        ocean.spriteTree = data
    }
}
