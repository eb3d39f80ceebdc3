/*
 * Runs LandscapeThumbnailHelper.createThumbnail as a CoroutineTask on the app scheduler and
 * exposes the result in file, which is null until doRun completes or if no thumbnail was made.
 */
package app.image

import android.net.Uri
import java.io.File
import app.core2.getTaskScheduler
import rs.lib.mp.task.CoroutineTask
import yo.lib.mp.model.landscape.LandscapeInfo

class ThumbnailTask(private val uri: Uri, private val width: Int, private val height: Int, private val landscapeInfo: LandscapeInfo, private val thumbnailPath: String) : CoroutineTask(getTaskScheduler()) {
    var file: File? = null
        private set

    public override fun doRun() {
        file = LandscapeThumbnailHelper().createThumbnail(uri, landscapeInfo, width, height, thumbnailPath)
    }
}
