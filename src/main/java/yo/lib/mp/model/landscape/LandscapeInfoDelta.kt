/*
 * Flags which parts of a landscape info changed. Setting all or horizonLevel marks the delta
 * modified; setting manifest does not.
 */
package yo.lib.mp.model.landscape

class LandscapeInfoDelta(val info: LandscapeInfo) {
    var isThreadCopy: Boolean = false
    var isModified: Boolean = false

    /**
     * Whole content delta.
     */
    var all: Boolean = false
        set(value) {
            isModified = true
            field = value
        }

    var manifest: Boolean = false
    var horizonLevel: Boolean = false
        set(value) {
            isModified = true
            field = value
        }
}
