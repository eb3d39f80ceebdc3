package yo.lib.mp.gl.landscape.core

import landscape.LandscapeContext

/**
 * A task that loads the landscape landscapeId into context.
 */
fun createLandscapeTask(context: LandscapeContext, landscapeId: String): LandscapeTask =
    LandscapeTaskFactory.create(context, landscapeId)
