/*
 * Describes a dispatched event by a type string, a consumed flag and a target;
 * EventSignal.dispatch calls dispatchComplete once every listener has run.
 */
package rs.lib.mp.event

open class Event(type: String? = null) {

    @JvmField
    var consumed = false
    protected var myIsDispatched = false
    var type: String? = null
        protected set
    open var target: Any? = null

    init {
        this.type = type
    }

    protected open fun doDispatchComplete() {}

    /**
     * Sets the dispatched flag before the subclass hook runs, so doDispatchComplete already sees
     * myIsDispatched as true.
     */
    fun dispatchComplete() {
        myIsDispatched = true
        doDispatchComplete()
    }

    companion object {

        val CHANGE = "change"
        val RESIZE = "resize"
        val RENDER = "render"
        val ADDED = "added"

        /**
         * The type of a change event.
         */
        @JvmStatic
        fun create(): String = CHANGE

    }
}
