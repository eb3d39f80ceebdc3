package rs.lib.mp.file

import app.core2.AppContext
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

object TextLoader {

    fun readText(inputPath: String): String? {
        if (inputPath.startsWith("assets://")) {
            val assetsPath = inputPath.removePrefix("assets://")
            val stream = try {
                AppContext.instance.context.assets.open(assetsPath)
            } catch (e: FileNotFoundException) {
                return null
            }
            return try {
                val text = String(stream.readBytes(), Charsets.UTF_8)
                stream.close()
                text
            } catch (e: IOException) {
                null
            }
        }
        // Non-asset paths go through StreamTextReader, so an empty file also gives null.
        return StreamTextReader.readFileText(File(inputPath))
    }
}
