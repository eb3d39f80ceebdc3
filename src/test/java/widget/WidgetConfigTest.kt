/*
 * Checks that WidgetConfig keeps its widgets and its look through a JSON save and load, and that a
 * removal is reported to listeners once, on flush.
 */
package widget

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetConfigTest {
    /**
     * The widgets and their look survive a save and a load; a removed widget is gone from the
     * config, and the change is told once, on flush.
     */
    @Test
    fun widgetsAreStoredAndRemoved() {
        val config = WidgetConfig()
        config.addWidget(WidgetInfo(7, 3, "#home"))
        config.addWidget(WidgetInfo(9, 5, "gn:2988507").also { it.isShowControls = false })
        config.theme = WidgetConfig.ThemeMode.THEME_LIGHT
        config.textColor = 0x123456
        val map = LinkedHashMap<String, JsonElement>()
        // The config writes into a plain map, which is wrapped as a JsonObject for the load; no
        // string is ever produced.
        config.saveToJson(map)

        val loaded = WidgetConfig()
        loaded.loadFromJson(JsonObject(map))
        assertEquals(WidgetConfig.ThemeMode.THEME_LIGHT, loaded.theme)
        assertEquals(0x123456, loaded.textColor)
        val info = loaded.getWidgetInfo(9)!!
        assertEquals(5, info.providerId)
        assertEquals("gn:2988507", info.locationId)
        assertFalse(info.isShowControls)

        var told = 0
        loaded.changeNotifier.add { told++ }
        // The removal itself notifies no one; the first flush reports it, and the second has
        // nothing pending, so the count stays at 1.
        loaded.removeWidget(7)
        loaded.flushChanges()
        loaded.flushChanges()
        assertNull(loaded.getWidgetInfo(7))
        assertEquals(listOf(9), loaded.widgetInfos.map { it.widgetId })
        assertEquals(1, told)
    }
}
