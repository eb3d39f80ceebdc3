/*
 * Reorders a container's children by descending pseudoZ in one selection-style pass: at each index
 * it finds, from that index on, the child whose pseudoZ is largest and above the current child's,
 * and inserts it at the current child's index.
 */
package rs.lib.mp.gl.actor

import app.core2.logError
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

object PseudoZSorter {
    @JvmStatic
    fun sortChildrenByPseudoZ(container: DisplayObjectContainer) {
        val N = container.children.size
        for (i in 0 until N) {
            val child = container.getChildAt(i)
            var maxValue = child.pseudoZ
            // NaN fails every comparison, so NaN children are never picked as maxChild, and the
            // strict > leaves ties where they are.
            if (maxValue.isNaN()) {
                continue
            }
            var maxChild: DisplayObject? = null
            for (j in i until N) {
                val actor = container.getChildAt(j)
                val c = actor.pseudoZ
                if (c > maxValue) {
                    maxChild = actor
                    maxValue = c
                }
            }
            if (maxChild != null) {
                if (maxChild == child) {
                    logError("unexpected")
                }
                container.addChildAt(maxChild, container.children.indexOf(child))
            }
        }
    }
}
