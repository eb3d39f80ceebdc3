package rs.lib.mp.gl.display

import collections.lastIndexOfItem
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class ChildInserter(private var target: DisplayObjectContainer, private var before: DisplayObject? = null) {
    fun insert(dob: DisplayObject) {
        // With no before, or when before is not found, the child is appended with addChild;
        // any other index goes to addChildAt.
        var index = -1
        if (before != null) {
            index = target.children.lastIndexOfItem(before)
        }
        if (index == -1) {
            target.addChild(dob)
        } else {
            target.addChildAt(dob, index)
        }
    }
}
