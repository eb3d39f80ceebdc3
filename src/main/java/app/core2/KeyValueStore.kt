/*
 * Interface for a key-value store, with a null implementation that holds nothing: lookups report
 * absence, 0 or null, and setEnabled and clear do nothing.
 */
package app.core2

import rs.lib.mp.task.Task2

interface KeyValueStore {
    fun setEnabled(enabled: Boolean)
    fun createTask(timeoutMs: Long): Task2
    fun contains(key: String): Boolean
    fun getLong(key: String): Long
    fun getString(key: String): String?
    fun clear()

    class NullKeyValueStore : KeyValueStore {
        override fun setEnabled(enabled: Boolean) {
        }

        override fun createTask(timeoutMs: Long): Task2 {
            TODO("Not yet implemented")
        }

        override fun contains(key: String): Boolean {
            // Every key is reported absent, which matches the 0 and null that the getters return.
            return false
        }

        override fun getLong(key: String): Long {
            return 0
        }

        override fun getString(key: String): String? {
            return null
        }

        override fun clear() {
        }
    }
}
