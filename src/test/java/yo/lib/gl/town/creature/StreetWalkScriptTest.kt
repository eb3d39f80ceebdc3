/*
 * Checks under Robolectric how a Man moves under StreetWalkScript and ManBalconyScript. Each test
 * builds a minimal town scene: a MomentModel, a TestRenderer, a Landscape with a plain view and a
 * WelriVex. The Man has a DragonBones body made from empty data. Position changes come only from
 * explicit tick(ms) calls at a speed in world units per millisecond, so each expected x follows
 * from the tick lengths. The first test also follows the man through exit and disposal at the
 * street's end.
 */
package yo.lib.gl.town.creature

import app.core2.AppContext
import dragonBones.ArmatureFactory
import dragonBones.objects.DragonBonesData
import landscape.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.TestRenderer
import sound.SoundManager
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManBalconyScript
import yo.lib.gl.town.man.ManBody
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.WelriVex
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifestIo
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class StreetWalkScriptTest {

    @Test
    fun manWalksToTheEndOfTheStreetAndIsRemovedThere() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val context = LandscapeContext(TestRenderer(), momentModel, SoundManager())
        momentModel.apply()
        val landscape = object : Landscape() {
            override fun doInit() {
                setView(LandscapeView(this))
            }
        }
        val info = LandscapeInfo("test")
        info.manifest = LandscapeManifestIo.loadJson("{\"name\":\"Town\"}".byteInputStream())
        landscape.initialize(context, info)
        val welriVex = WelriVex("town")
        landscape.view.add(welriVex)

        // The creature context ties the man to the WelriVex added to the view above.
        val man = Man(StreetCreatureContext(welriVex))
        val factory = ArmatureFactory().apply { setSkeletonData(DragonBonesData()) }
        man.setBody(ManBody(man, factory))
        // The width matters at the street's end: he stops half of it, 10 units, past the end.
        man.width = 20f
        man.worldX = 300f
        // Direction 2 moves him towards larger x here, from 300 towards the end at 400.
        man.direction = 2
        man.speed = 0.1f
        // Turns speed and direction into the horizontal speed that tick applies.
        man.updateXSpeed()
        var exits = 0
        // Counts onExit signals, so a double exit would show as 2.
        man.onExit.add { exits++ }

        // The street runs from x 0 to x 400.
        val script = StreetWalkScript(man, Street(0f, 400f, 100f))
        man.runScript(script)
        // Starting the walk switches the body to the "Profile" armature.
        assertEquals("Profile", man.body.currentArmature?.name)
        // 0.1 a millisecond: 100 units a second, so the man is half way after 500 ms.
        man.tick(500)
        // 300 + 0.1 × 500 = 350.
        assertEquals(350f, man.worldX, 0.01f)
        assertTrue(script.isRunning)
        assertFalse(man.isDisposed)

        // 1000 ms more could carry him 100 units, to 450, but he stops at the street's end.
        man.tick(1000)
        // He stops just past the street's end (by half his width), leaves it and is disposed.
        assertEquals(410f, man.worldX, 0.01f)
        assertTrue(script.isFinished)
        // One exit signal, fired once, when the script finished.
        assertEquals(1, exits)
        assertTrue(man.isDisposed)
    }

    @Test
    fun manOnABalconyWalksOutAndBackAndHisScriptEnds() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val context = LandscapeContext(TestRenderer(), momentModel, SoundManager())
        momentModel.apply()
        val landscape = object : Landscape() {
            override fun doInit() {
                setView(LandscapeView(this))
            }
        }
        val info = LandscapeInfo("test")
        info.manifest = LandscapeManifestIo.loadJson("{\"name\":\"Town\"}".byteInputStream())
        landscape.initialize(context, info)
        val welriVex = WelriVex("town")
        landscape.view.add(welriVex)

        val man = Man(StreetCreatureContext(welriVex))
        man.setBody(ManBody(man, ArmatureFactory().apply { setSkeletonData(DragonBonesData()) }))
        man.direction = 2
        man.speed = 0.1f
        man.updateXSpeed()

        // The script walks from startX to endX and back.
        val script = ManBalconyScript(man)
        script.startX = 40
        script.endX = 10
        man.runScript(script)
        // Out to the left, 30 units at 0.1 a millisecond.
        man.tick(400)
        assertEquals(10f, man.worldX, 0.01f)
        // A pause of 3 to 10 seconds, then back to the start, where the script ends.
        man.tick(10000)
        // 400 ms covers the 30 units back at 0.1 per ms.
        man.tick(400)
        assertEquals(40f, man.worldX, 0.01f)
        // Reaching startX again ends the balcony script.
        assertTrue(script.isFinished)
    }
}
