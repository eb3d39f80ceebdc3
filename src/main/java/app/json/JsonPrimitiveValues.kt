/*
 * Property-style aliases for kotlinx.serialization's boolean and long readings of a JsonPrimitive.
 */
package app.json

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.long

val JsonPrimitive.asBoolean: Boolean
    get() = boolean

val JsonPrimitive.asLong: Long
    get() = long
