package app.horizon

import photo.PhotoData
import rs.lib.mp.task.Task

/**
 * Finds where the horizon of a photo landscape lies when the user has not set it: the first row
 * from the top where the sky mask keeps most of the photo (the ground), else the middle of the
 * photo. The level goes into the default view of the manifest, in full-size photo pixels.
 */
class HorizonLevelLoader(private val photoData: PhotoData) : Task() {
    override fun doStart() {
        val info = checkNotNull(photoData.landscapeInfo)
        val photo = checkNotNull(photoData.photoBitmap)
        var level = photo.height / 2
        val mask = photoData.maskBitmap
        if (mask != null) {
            val row = IntArray(mask.width)
            for (y in 0 until mask.height) {
                mask.getPixels(row, 0, mask.width, 0, y, mask.width, 1)
                if (row.count { it ushr 24 < 128 } * 2 > row.size) {
                    level = y * photo.height / mask.height
                    break
                }
            }
        }
        // The info seals its manifest: the level goes on a copy.
        val manifest = info.manifest.copy()
        manifest.defaultView.horizonLevel = level * photoData.sampleSize.coerceAtLeast(1)
        info.manifest = manifest
        done()
    }
}
