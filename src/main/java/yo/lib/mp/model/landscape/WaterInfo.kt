/*
 * Holds a landscape's water mask rectangle, stores it in JSON as one "maskRect" string, and
 * reports each setMaskRect call to the owning LandscapeViewInfo through invalidate. Mutators check
 * the thread first, against the controller captured at construction, but only while getEventLoop()
 * returns non-null. After seal(), setMaskRect throws and the thread check is skipped.
 */
package yo.lib.mp.model.landscape

import app.core2.getEventLoop
import app.core2.getWorkerThread
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.getStringOrNull
import rs.lib.mp.json.putString
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.thread.ThreadController

class WaterInfo(
    private val landscapeViewInfo: LandscapeViewInfo,
) {
    var maskRect: Rectangle? = null
        private set
    private var isSealed = false
    lateinit var config: WaterConfig

    /**
     * Captured once at construction, so assertThread checks against this controller and not the
     * caller's current loop.
     */
    private var threadController: ThreadController = getEventLoop() ?: getWorkerThread()

    /**
     * The copy starts unsealed and is bound to the given view info. Only maskRect is copied;
     * config is not.
     */
    fun copy(landscapeViewInfoCopy: LandscapeViewInfo): WaterInfo {
        val waterInfo = WaterInfo(landscapeViewInfoCopy)
        waterInfo.setContent(this)
        return waterInfo
    }

    private fun assertSeal() {
        if (this.isSealed) throw IllegalStateException("sealed")
    }

    private fun assertThread() {
        if (this.isSealed) return
        if (getEventLoop() == null) return
        this.threadController.verifyThread()
    }

    /**
     * Fills result in place when one is given, otherwise a new Rectangle. Groups 1 to 4 of
     * RECT_REGEXP become x, y, width and height. A null or unmatched string yields null.
     */
    fun parseRect(result: Rectangle?, rect: String?): Rectangle? {
        if (rect == null) return null
        val result = result ?: Rectangle()
        val matchResult = RECT_REGEXP.find(rect) ?: return null
        result.x = matchResult.groupValues[1].toFloat()
        result.y = matchResult.groupValues[2].toFloat()
        result.width = matchResult.groupValues[3].toFloat()
        result.height = matchResult.groupValues[4].toFloat()
        return result
    }

    fun readJson(node: JsonObject) {
        setMaskRect(parseRect(null, getStringOrNull(node, "maskRect")))
    }

    fun setContent(ob: WaterInfo) {
        assertThread()
        val maskRect = ob.maskRect
        if (maskRect == null) {
            setMaskRect(null)
            return
        }
        // An existing rectangle is overwritten in place, so setMaskRect runs only when this
        // instance had none.
        val myRect =
            this.maskRect ?: Rectangle().also {
                setMaskRect(it)
            }
        myRect.set(maskRect)
    }

    fun setMaskRect(value: Rectangle?) {
        assertThread()
        assertSeal()
        maskRect = value
        invalidate()
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        maskRect
            ?.let {
                map.putString("maskRect", formatRect(it))
            }
    }

    fun formatRect(r: Rectangle): String = "${r.x}, ${r.y}, ${r.width}, ${r.height}"

    fun getLandscapeViewInfo(): LandscapeViewInfo = landscapeViewInfo

    fun invalidate() {
        this.landscapeViewInfo.invalidate()
    }

    fun seal() {
        this.isSealed = true
    }
}
