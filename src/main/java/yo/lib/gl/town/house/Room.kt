/*
 * Groups RoomChild objects under a House and passes attach, detach, dispose, play and light
 * updates on to each child. A Room registers itself with its house on construction, so creating
 * one is enough to add it. updateLight first re-evaluates the room's RoomLight, then hands the
 * colour transforms to every child.
 */
package yo.lib.gl.town.house

class Room(val house: House, var type: Int) {
    var isDisposed = false
        private set
    private var isPlay = false

    @JvmField
    var name: String? = null
    private val children = ArrayList<RoomChild>()
    /**
     * Both stay NaN unless set; shop rooms copy them into their light, and a NaN there counts as
     * sleeping, so the light stays off unless debugOn or a selection overrides it.
     */
    @JvmField
    var wakeTime = Float.NaN /**00-24:00 hours*/
    @JvmField
    var sleepTime = Float.NaN /**00-24:00 hours*/
    @JvmField
    var light = RoomLight(this)

    init {
        house.addRoom(this)
    }

    /**
     * The child gets the current play state before it joins the list, so it starts in step with
     * the room.
     */
    fun addChild(child: RoomChild) {
        child.roomPlayChange(isPlay)
        children.add(child)
    }

    fun attach() {
        for (child in children) {
            child.attach()
        }
    }

    fun detach() {
        for (child in children) {
            child.detach()
        }
    }

    fun dispose() {
        // RoomLight's scheduled visited switch checks this flag and stops rescheduling once the
        // room is disposed.
        isDisposed = true
        for (child in children) {
            child.dispose()
        }
    }

    fun setPlay(isPlay: Boolean) {
        if (this.isPlay == isPlay) return
        this.isPlay = isPlay
        for (child in children) {
            child.roomPlayChange(isPlay)
        }
    }

    override fun toString(): String {
        return this.name ?: "[Room]"
    }

    fun updateLight(ct: FloatArray, airCt:FloatArray) {
        this.light.update()
        for (child in this.children) child.updateLight(ct, airCt)
    }

    companion object {
        const val TYPE_DEFAULT = 0
        const val TYPE_LIVING = 1
        const val TYPE_SHOP = 2
    }
}
