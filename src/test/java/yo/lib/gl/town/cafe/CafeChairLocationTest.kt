/*
 * Checks under Robolectric how CafeChairLocation seats a man and frees its chair. Both tests build
 * a minimal town scene: a MomentModel, a TestRenderer, a Landscape with a plain view, a WelriVex
 * added to the view, and a Man with an empty DragonBones body. The chair's busy flag is the state
 * the scripts must keep right. It is set while a man enters or sits. It must be cleared when he
 * reaches the street, or when he is disposed mid-walk. The man's position is advanced only by
 * explicit tick calls, so each tick length is part of the scenario.
 */
package yo.lib.gl.town.cafe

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
import yo.lib.gl.town.creature.StreetCreatureContext
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManBody
import yo.lib.gl.town.man.ManStreetRouter
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLocation
import yo.lib.gl.town.street.WelriVex
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifestIo
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class CafeChairLocationTest {

    /** A man seated at the start (depth 0) walked off from depth 0, far below the screen. */
    @Test
    fun manLeavingHisChairStepsFromItsDepthOntoTheStreetAndWalksOn() {
        // Each test sets the process-wide application itself before building the model.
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
        // An empty DragonBonesData gives the body a factory without real armature art.
        man.setBody(ManBody(man, ArmatureFactory().apply { setSkeletonData(DragonBonesData()) }))
        // Speed in world units per millisecond, as in the other street tests.
        man.speed = 0.02f

        // Seated as the cafe is populated: on the chair, at depth 0.
        val street = Street(0f, 1200f, 858f)
        val chair = CafeChairLocation("chair", street, 400f, 880f, 400f, 1216f, 1)
        // Marks the chair as taken, as seating does, so the test can see the exit free it.
        chair.setBusy(true)
        man.streetLocation = chair
        // The target on the same street, at its x 1200 and depth 858, moving in direction 1.
        val end = StreetLocation().apply { road = street; anchor = 2; x = 1200f; z = 858f; direction = 1 }
        // A route from the chair first steps onto its street, where the chair's exit script ends.
        val route = ManStreetRouter(welriVex).buildRoute(chair, end)
        // route[0] is the chair and route[1] lies on the street. getOrNull makes a missing third
        // step fail the assertion instead of throwing.
        assertEquals(listOf(chair, street, end), listOf(route[0], route[1].road, route.getOrNull(2)))
        // The exit script takes the depth of the street step. checkNotNull fails if the chair
        // returns no script.
        man.runScript(checkNotNull(chair.createExitScript(man, route[1].z)))
        // A first 100 ms tick starts the stand-up.
        man.tick(100)
        // He stands up at the chair's depth and x, not at depth 0, and then steps off.
        assertEquals(880f, man.worldZ, 1f)
        assertEquals(400f, man.worldX, 1f)
        // Thirty more 100 ms ticks, 3 s in all, for the walk off the chair onto the street.
        repeat(30) { man.tick(100) }
        // On the street he frees the chair.
        assertEquals(858f, man.worldZ, 0.01f)
        assertFalse(chair.isBusy())
    }

    /** A man taken away while he walks to his chair leaves it free for the next one. */
    @Test
    fun chairIsFreedWhenTheManWalkingToItIsTakenAway() {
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
        man.speed = 0.02f
        // He starts on the street at the chair's x, so the enter script begins with him at street
        // depth.
        man.worldX = 400f
        man.worldZ = 858f

        val chair = CafeChairLocation("chair", Street(0f, 1200f, 858f), 400f, 880f, 400f, 1216f, 1)
        // Running the enter script claims the chair for him.
        man.runScript(chair.createEnterScript(man))
        man.tick(100)
        assertTrue(chair.isBusy())
        // Disposing the man while his enter script runs must release the chair.
        man.dispose()
        assertFalse(chair.isBusy())
    }
}
