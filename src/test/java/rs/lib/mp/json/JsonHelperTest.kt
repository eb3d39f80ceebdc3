/*
 * Builds a JSON object with JsonHelper's put helpers, encodes it to text, parses it back and reads
 * values by key and by slash path. Missing keys fall back to the given default.
 */
package rs.lib.mp.json

import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonHelperTest {
    @Test
    fun writtenValuesReadBackByPath() {
        val root = mutableMapOf<String, kotlinx.serialization.json.JsonElement>()
        val child = mutableMapOf<String, kotlinx.serialization.json.JsonElement>()
        JsonHelper.putInt(child, "temp", 21)
        // The new value 5 equals the old value 5, so no key is written; hasKey on the parsed
        // result confirms that.
        JsonHelper.putIntIfChanged(child, "skipped", 5, 5)
        JsonHelper.putObject(root, "current", JsonObject(child))
        val text = JsonHelper.encodeJson(JsonObject(root))

        val parsed = JsonHelper.parseObject(text)
        val current = JsonHelper.getObject(parsed, "current")
        assertEquals(21, JsonHelper.getIntOr(current, "temp", -1))
        assertFalse(JsonHelper.hasKey(current, "skipped"))
        assertEquals(-1, JsonHelper.getIntOr(current, "missing", -1))
        assertTrue(JsonHelper.hasKey(JsonHelper.parseObject("{\"a\":{\"b\":{\"c\":1}}}"), "a"))
        // getByPath walks "a/b" one key per segment and returns the inner object that holds c.
        val nested = JsonHelper.getByPath(JsonHelper.parseObject("{\"a\":{\"b\":{\"c\":1}}}"), "a/b")
        assertEquals(1, JsonHelper.getIntOr(nested, "c", -1))
        assertNull(JsonHelper.getObject(parsed, "none"))
    }
}
