package yo.lib.mp.gl.landscape.core

import landscape.LandscapeContext

/** Makes the task that loads a landscape by its id. */
object LandscapeTaskFactory {
    @JvmStatic
    fun create(context: LandscapeContext, landscapeId: String): LandscapeTask = LandscapeClassLoadTask(context, landscapeId)
}
