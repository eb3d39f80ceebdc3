package app.alarm2

/**
 * Reads simple "column op value" terms of a content provider selection, such as
 * "alarm_id=5 AND alarm_state<3".
 */
object SelectionParser {
    /**
     * The pieces of [s] around [op]: the first piece is the text before the first [op], each
     * later piece the value that follows one [op].
     */
    @JvmStatic
    fun split(s: String, op: String): List<String> {
        val parts = s.split(op)
        return parts.mapIndexed { i, part ->
            val t = part.trim()
            if (i == 0) t else t.split(Regex("\\s+")).first().trim('\'', '"')
        }
    }

    /**
     * The index in split(s, op) of the value of [column], or -1 when [s] has no "column op" term.
     */
    @JvmStatic
    fun findIndex(s: String, column: String, op: String): Int {
        val parts = s.split(op)
        for (i in 0 until parts.size - 1) {
            val before = parts[i].trim().split(Regex("\\s+")).last()
            if (before == column) return i + 1
        }
        return -1
    }
}
