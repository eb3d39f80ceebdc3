package rs.lib.mp.event

/**
 * An event that carries the delta of a change; callers read it as delta, data, value or payload.
 */
open class DeltaEvent(type: String?, @JvmField val delta: Any?) : Event(type) {
    @JvmField
    val data: Any? = delta
    @JvmField
    val value: Any? = delta
    @JvmField
    val payload: Any? = delta
}
