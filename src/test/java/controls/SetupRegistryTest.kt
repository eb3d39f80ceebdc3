package controls

import app.tooltip.Control
import app.ui3.ControlSetup
import layout.LayoutContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.gl.ui.Button2
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.TestRenderer

@RunWith(RobolectricTestRunner::class)
class SetupRegistryTest {
    private class Marker(val tag: String, val log: MutableList<String>) : ControlSetup() {
        override fun configure(control: LayoutContainer) {
            log.add(tag)
        }
    }

    @Test
    fun controlsTakeTheStageSetupOfTheirStyleAndNearestClassOnce() {
        val log = ArrayList<String>()
        val registry = object : SetupRegistry() {}
        registry.addSetup(Marker("control", log), Control::class)
        registry.addSetup(Marker("button", log), Button2::class)
        registry.addSetup(Marker("transparent", log), Button2::class, "yo-transparent-button")
        // A later setup for the same class and name replaces the earlier one.
        registry.addSetup(Marker("cursor", log), Control::class)
        val stage = PixiStage(TestRenderer())
        stage.sceneTracker.setRenderConfig(registry)

        ToggleButton().setup()
        val transparent = Button2().apply { name = "yo-transparent-button" }
        transparent.setup()
        Button2().apply { name = "tv-button" }.setup()
        assertFalse(registry.configure(LayoutContainer()))
        assertEquals(listOf("button", "transparent", "button"), log)

        // Other controls take their setup when they first reach the stage; a button set up
        // already is not set up again there.
        log.clear()
        stage.addChild(Control())
        stage.addChild(transparent)
        assertEquals(listOf("cursor"), log)
        stage.dispose()
    }
}
