/*
 * Wraps a mutable string-keyed map with typed getters and setters. The setters store values as
 * given and the getters cast them back, so a key must be read with the type it was stored under.
 */
package app.util2

/** String-keyed map of property values. */
class PropertyBag {
    var values: MutableMap<String, Any> = mutableMapOf<String, Any>()
        private set

    constructor()

    /**
     * Entries are copied into the bag's own map, so later changes to the passed map do not reach
     * it.
     */
    constructor(map: Map<String, Any>) : this() {
        this.values.putAll(map)
    }

    /**
     * The default applies only when the key is absent; a stored value of another type is not
     * converted.
     */
    private fun <T> getOr(key: String, defaultValue: T): T {
        if (!this.values.containsKey(key)) {
            return defaultValue
        }
        return this.values[key] as T
    }

    fun getString(key: String): String? {
        if (!this.containsKey2(key)) {
            return null
        }
        return this.values[key] as String?
    }

    fun getBoolean(key: String): Boolean {
        // For an absent key, the null read fails the cast to a non-null Boolean and throws;
        // getDouble and getInt behave the same way.
        return this.values[key] as Boolean
    }

    fun getBooleanOr(key: String, defaultValue: Boolean): Boolean {
        return getOr(key, defaultValue)
    }

    fun getDouble(key: String): Double {
        return this.values[key] as Double
    }

    fun getDoubleOr(key: String, defaultValue: Double): Double {
        return getOr(key, defaultValue).toDouble()
    }

    fun getInt(key: String): Int {
        return this.values[key] as Int
    }

    fun getStringOr(key: String, defaultValue: String): String {
        return getOr(key, defaultValue)
    }

    fun containsKey2(key: String): Boolean {
        return this.values.containsKey(key)
    }

    fun putAll(bundle: PropertyBag) {
        this.values.putAll(bundle.values)
    }

    fun putBoolean(key: String, value: Boolean) {
        this.values[key] = value
    }

    fun putDouble(key: String, value: Double) {
        this.values[key] = value
    }

    fun putInt(key: String, value: Int) {
        this.values[key] = value
    }

    fun putString(key: String, value: String) {
        this.values[key] = value
    }

    fun getRequiredString(key: String): String {
        // Functional version of Kotlin "!!"
        return this.getOr<String?>(key, null) ?: throw IllegalStateException("Required value was null.")
    }
}
