/*
 * Parses manifests from JSON strings through LandscapeManifestIo and checks how fields land in the
 * default and extra views, orientations, water settings and property controls. It also checks that
 * a loaded manifest rejects changes, that a manifest survives its own toString being parsed again,
 * and how missing or negative values are read.
 */
package yo.lib.mp.model.landscape

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.landscape.ui.LandscapeCheckBox

@RunWith(RobolectricTestRunner::class)
class LandscapeManifestTest {
    /**
     * All the tests load through this helper, so each manifest is sealed the way a loaded file
     * would be.
     */
    private fun load(json: String) = LandscapeManifestIo.loadJson(json.byteInputStream())

    @Test
    fun manifestFileIsReadIntoViewsAndSealed() {
        val manifest = load(
            """{"name":"Beach","formatVersion":2,"horizonLevel":500,"water":{"type":"ocean","waveHeight":0.3},
               "portrait":{"pivot":{"x":10,"y":20},"undisclosedSize":{"width":100.6,"height":200}},
               "views":[{"id":"night","horizonLevel":480}],
               "propertiesUi":[{"type":"checkBox","id":"snow","label":"Snow","default":true}]}"""
        )
        assertEquals("Beach", manifest.name)
        // The JSON has no type, so this is the value used when none is given.
        assertEquals("picture", manifest.type)
        assertEquals(2, manifest.formatVersion)
        // Two views: the default one built from the top-level fields, plus "night" from the views
        // array.
        assertEquals(2, manifest.views.size)
        assertEquals(500, manifest.defaultView.horizonLevel)
        assertTrue(manifest.hasView("night"))
        assertEquals(480, manifest.views[1].horizonLevel)
        assertEquals(WaterConfig.Type.OCEAN, manifest.defaultView.water!!.type)
        assertEquals(0.3f, manifest.defaultView.water!!.waveHeight)
        // Orientation 1 reads the "portrait" object and 2 the "landscape" one; 3 is rejected with
        // IllegalArgumentException.
        val portrait = manifest.getOrientationInfo(1)!!
        assertEquals(10f, portrait.pivot.x)
        // The width 100.6 is read as 101, rounded to the nearest whole number.
        assertEquals(101f, portrait.undisclosedSize.x)
        val checkBox = manifest.propertiesUi!!.children[0] as LandscapeCheckBox
        assertEquals("snow", checkBox.id)
        assertTrue(checkBox.default)
        // A loaded manifest is sealed: its setters refuse changes.
        assertTrue(manifest.isSealed)
        assertThrows(IllegalStateException::class.java) { manifest.name = "Other" }
    }

    @Test
    fun orientationWithoutWidthIsDroppedAndEmptyWaterSharesTheDefaultViews() {
        val manifest = load(
            """{"water":{"waveHeight":0.1},"landscape":{"pivot":{"x":1,"y":2},"undisclosedSize":{"height":5}},
               "views":[{"id":"night","water":{}}]}"""
        )
        assertNull(manifest.getOrientationInfo(2))
        // An empty water object in a view yields the very same instance as the default view's
        // water, not a copy.
        assertTrue(manifest.views[1].water === manifest.defaultView.water)
        assertThrows(IllegalArgumentException::class.java) { manifest.getOrientationInfo(3) }
    }

    @Test
    fun panDownDisabledSurvivesWriteAndRead() {
        val manifest = load("""{"name":"Hill","panDown":false}""")
        assertFalse(manifest.isPanDownAllowed)
        // The text from toString is parsed again, and the disabled pan-down setting is still
        // there.
        assertFalse(load(manifest.toString()).isPanDownAllowed)
    }

    @Test
    fun negativeMaskBlurRadiusIsReadAsZero() {
        val manifest = load("""{"name":"Hill","maskBlurRadius":-0.2,"views":[{"id":"night","maskBlurRadius":0.5}]}""")
        // The default view's -0.2 is read as 0, while the night view keeps its own 0.5.
        assertEquals(0f, manifest.defaultView.maskBlurRadius)
        assertEquals(0.5f, manifest.views[1].maskBlurRadius)
    }
}
