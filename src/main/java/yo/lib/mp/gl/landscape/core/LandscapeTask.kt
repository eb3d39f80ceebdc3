package yo.lib.mp.gl.landscape.core

import landscape.LandscapeContext
import rs.lib.mp.task.CompositeTask

/**
 * Makes and loads one landscape for a context: subclasses set [landscape] and add its load task as
 * a child; the task succeeds when the landscape is loaded.
 */
abstract class LandscapeTask(@JvmField val context: LandscapeContext, @JvmField val landscapeId: String) : CompositeTask() {
    lateinit var landscape: Landscape
}
