package app.zenvaza

import android.os.Bundle
import app.core2.AppContext
import app.core2.getTaskScheduler
import rs.lib.mp.RsError
import rs.lib.mp.task.CoroutineTask
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Reads a binary file ("assets://" paths from the app's assets, others from disk) off the main
 * thread and hands its bytes to the parser; result is what the parser made. args carries what the
 * caller wants to find again with the result.
 */
class ZenvaZaLoadTask(val path: String, private val parser: Parser<*>) : CoroutineTask(getTaskScheduler()) {
    fun interface Parser<T> {
        fun parse(byteBuffer: ByteBuffer): T
    }

    val args = Bundle()

    var result: Any? = null
        private set

    fun putFloat(key: String, value: Float) = args.putFloat(key, value)

    override fun doRun() {
        val bytes = try {
            if (path.startsWith("assets://")) {
                AppContext.instance.context.assets.open(path.removePrefix("assets://")).use { it.readBytes() }
            } else {
                File(path).readBytes()
            }
        } catch (e: IOException) {
            errorFinish(RsError("loadError", "Load error", "path=$path, " + e.message))
            return
        }
        result = parser.parse(ByteBuffer.wrap(bytes))
    }
}
