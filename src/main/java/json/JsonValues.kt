package json

import kotlinx.serialization.json.JsonPrimitive

/**
 * JSON values of plain Kotlin values.
 */
object JsonValues {
    fun ofBoolean(value: Boolean): JsonPrimitive = JsonPrimitive(value)

    fun ofLong(value: Long): JsonPrimitive = JsonPrimitive(value)
}
