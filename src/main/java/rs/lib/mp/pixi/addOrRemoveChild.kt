package rs.lib.mp.pixi

/**
 * Makes child a child of this container when add is true, and takes it out when false; a child
 * already where it should be is left alone.
 */
fun DisplayObjectContainer.addOrRemoveChild(child: DisplayObject, add: Boolean) {
    if (add) {
        if (child.parent !== this) addChild(child)
    } else if (child.parent === this) {
        removeChild(child)
    }
}
