package app.memory

/** The bytes that bitmap buffers hold at present; owners set the new total as they allocate and free. */
object MemoryTracker {
    @Volatile
    private var allocatedBytes = 0L

    fun getAllocatedBytes(): Long = allocatedBytes

    fun adjustBytes(total: Long) {
        allocatedBytes = total
    }
}
