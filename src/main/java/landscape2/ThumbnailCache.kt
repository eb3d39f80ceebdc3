/*
 * Removes Picasso's cached image for a file path so that the next load reads the file again.
 */
package landscape2

import com.squareup.picasso.Picasso
import rs.lib.mp.file.FileLocation
import java.io.File

object ThumbnailCache {


    fun invalidateFile(file: FileLocation) {
        val picasso = Picasso.get()
        val f = File(file.path)
        picasso.invalidate(f)
    }
}
