/*
 * Checks that tapping a day tile moves the clock panel's moment to that tile's day while keeping
 * the panel's time of day. It also checks that tapping today's tile makes the moment live again
 * and deselects the other tile. The tiles sit on a stage whose atlas has only the region the fonts
 * draw into. A tap is a press and then a release, sent straight to the tile's motion handler. A
 * second test checks that weekday names follow a regional app language.
 */
package app.weather3

import android.opengl.GLES20
import app.locale.AppStartup
import app.texture.AssetHub
import app.time.DateTimeUtil
import atlas.AtlasData
import i18n.Strings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.ColorSheet
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureManager
import rs.lib.mp.time.Moment
import text2.FontStyle
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import java.text.DateFormatSymbols
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DayTileTest {
    /**
     * An event with no arguments and no targets. tap() sends type 0 and then type 1.
     */
    private class Touch(type: Int) : DisplayEvent(type, 0f, 0f, 0L) {
        override fun getArgCount() = 0
        override fun getFloatArg(i: Int) = 0f
        override fun getIntArg(i: Int) = 0
        override fun getFloatArgAt(i: Int) = 0f
        override fun getIntArgAt(i: Int) = 0
        override fun getTargetCount() = 0
    }

    private fun tile(panel: ClockPanel, stage: AssetHub, isToday: Boolean) = DayTile(panel).apply {
        today = isToday
        smallFontStyle = FontStyle("sans-serif", 12)
        mediumFontStyle = FontStyle("sans-serif", 16)
        setUpSkin(ColorSheet())
        stage.addChild(this)
        isHit = true
    }

    private fun tap(tile: DayTile) {
        tile.motion(Touch(0))
        tile.motion(Touch(1))
    }

    @Test
    fun tapMovesThePanelToTheTilesDayOrBackToLive() {
        val renderer = TestRenderer()
        val stage = AssetHub(renderer)
        // The stage's fonts draw into the atlas's "reserved" region, its only one.
        val reserved = object : AtlasData.Region {
            override fun name() = "reserved"
            override fun left() = "0"
            override fun top() = "0"
            override fun width() = "256"
            override fun height() = "256"
            override fun splitX(): String? = null
            override fun splitY(): String? = null
        }
        val atlas = object : AtlasData {
            override fun regionCount() = 1
            override fun region(i: Int) = reserved
        }
        stage.registerAtlas(TextureAtlas(Texture(TextureManager(renderer), GLES20.GL_TEXTURE_2D), atlas))
        // The day and hour values are milliseconds, so the panel's moment starts 10 hours after
        // day.
        val day = DateTimeUtil.makeDate(2026, 11, 14)
        val hour = 3_600_000L
        val panelMoment = Moment().apply { setLocalTime(day + 10 * hour) }
        val panel = ClockPanel(Location(YoModel.locationManager, "test"), panelMoment)
        panel.isInteractive = true

        val later = tile(panel, stage, false)
        // The tile sits 48 hours after day. A tap keeps the panel's 10 hours, so day + 48 + 10 =
        // day + 58 hours is expected.
        later.moment.setLocalTime(day + 48 * hour)
        tap(later)
        // The day of the tile, at the time of day the panel had.
        assertEquals(day + 58 * hour, panelMoment.localTimeMs)
        assertTrue(later.selected)
        assertSame(later, panel.selectedTile)

        val today = tile(panel, stage, true)
        tap(today)
        assertTrue(panelMoment.isLive)
        assertFalse(later.selected)
    }

    /** A regional app language, its id with an underscore, names the tile's weekdays. */
    @Test
    fun weekdayNamesFollowARegionalAppLanguage() {
        // The finally block resets the id to null, so later tests keep the default language.
        Strings.setLocaleId("pt_BR")
        try {
            // Java's shortWeekdays puts Sunday at index 1, and index 0 is unused, so this is the
            // name the app's list must give first.
            val sunday = DateFormatSymbols.getInstance(Locale("pt", "BR")).shortWeekdays[1]
            assertEquals(sunday, AppStartup.getWeekDayNames()[0])
        } finally {
            Strings.setLocaleId(null)
        }
    }
}
