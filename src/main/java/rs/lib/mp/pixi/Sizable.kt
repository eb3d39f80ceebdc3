package rs.lib.mp.pixi

/**
 * A display object that has a size of its own.
 */
interface Sizable {
    var width: Float
    var height: Float
}
