package yo.lib.mp.model.location

object LocationId {
    /**
     * IL name used to mark location as the home location
     */
    const val HOME = "#home"

    // Parses the numeric part of an id, dropping any "prefix:" part
    @JvmStatic
    fun getLong(inId: String): Long {
        // Only the first ":" splits off a prefix, so "gn:123" gives 123; text without digits, or
        // an empty rest, makes toLong throw NumberFormatException.
        var id = inId
        val i = id.indexOf(":")
        if (i != -1) {
            id = id.substring(i + 1)
        }
        return id.toLong()
    }

    // Special ids starting with "#" and ids that already have a prefix stay as they are, others get "gn:"
    @JvmStatic
    fun normalizeIdNotNull(id: String): String {
        // An empty id throws IllegalStateException instead of becoming "gn:".
        check(id != "")
        // Ids such as HOME that start with "#" are returned unchanged, even if they contain ":".
        if (id.indexOf("#") == 0) {
            return id
        }
        return if (id.indexOf(":") == -1) "gn:$id" else id
    }

    @JvmStatic
    fun stripGnOrNull(s: String?): String? {
        if (s == null) {
            return null
        }
        // Any prefix before the first ":" is removed, not only "gn:"; an id without ":" is
        // returned as it is.
        var result: String = s
        val i = result.indexOf(":")
        if (i != -1) {
            result = result.substring(i + 1)
        }
        return result
    }

    @JvmStatic
    fun normalizeId(id: String): String {
        return normalizeIdNotNull(id)
    }

    @JvmStatic
    fun normalizeIdOrNull(s: String?): String? {
        if (s == null) {
            return null
        }
        return normalizeIdNotNull(s)
    }

    @JvmStatic
    fun stripGn(id: String): String {
        // stripGnOrNull only returns null for null input, so this check never fails for a non-null
        // id.
        return checkNotNull(stripGnOrNull(id))
    }
}
