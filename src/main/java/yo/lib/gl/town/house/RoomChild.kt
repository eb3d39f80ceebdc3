/*
 * Base class for objects inside a Room: subclasses override attach, detach and dispose, plus the
 * hooks doPlay and doUpdateLight. roomPlayChange drops repeated values, so doPlay sees only real
 * changes. updateLight stores the transforms in ct and airCt before calling doUpdateLight, so the
 * hook reads them from the fields. These arrays can be buffers that the caller reuses.
 */
package yo.lib.gl.town.house

open class RoomChild(@JvmField var room: Room) {
    var isDisposed = false
        protected set
    @JvmField
    protected var isPlay = false

    val house: House get() = room.house

    @JvmField
    protected var ct: FloatArray? = null
    @JvmField
    protected var airCt: FloatArray? = null

    fun roomPlayChange(isPlay: Boolean) {
        if (this.isPlay == isPlay) return
        this.isPlay = isPlay
        doPlay(isPlay)
    }

    open fun attach() {

    }

    open fun detach() {

    }

    open fun dispose() {
        isDisposed = true
    }

    protected open fun doPlay(play: Boolean) {}

    fun updateLight(ct: FloatArray, airCt:FloatArray) {
        this.ct = ct
        this.airCt = airCt
        doUpdateLight()
    }

    protected open fun doUpdateLight() {

    }
}
