package yo.lib.mp.gl.landscape.core

import fenneren.FenneRenLoadTask
import landscape.LandscapeContext
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Makes the task that loads a landscape by its id: a native landscape by its class, any other (a
 * photo landscape, local, remote or a document) through FenneRenLoadTask.
 */
object LandscapeTaskFactory {
    @JvmStatic
    fun create(context: LandscapeContext, landscapeId: String): LandscapeTask =
        if (LandscapeInfo.isNative(landscapeId)) LandscapeClassLoadTask(context, landscapeId) else FenneRenLoadTask(context, landscapeId)
}
