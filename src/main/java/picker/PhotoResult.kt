package picker

import android.net.Uri
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Outcome of picking or capturing a photo.
 */
class PhotoResult {
    var success = false
    var uri: Uri? = null
    var isNewPhoto = false
    var isCameraCapture = false
    var landscapeInfo: LandscapeInfo? = null
}
