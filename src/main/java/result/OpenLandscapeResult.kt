package result

import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * State of opening a landscape file: success, why it failed, and the info it opened.
 */
class OpenLandscapeResult {
    var success = false
    var failReason = 0
    var fatalError = true
    var isContentUri = false
    var info: LandscapeInfo? = null
}
