package yo.lib.mp.model.landscape.ui

/**
 * Where a landscape check box keeps its value.
 */
interface BooleanRepo {
    var value: Boolean
}
