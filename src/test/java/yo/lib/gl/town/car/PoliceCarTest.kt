/*
 * Checks under Robolectric that beacon cars keep one roof beacon when their street leaves the
 * stage and comes back. The cars are a police Fiat500 with the beacon switched on, a police
 * FordCrown and an Ambulance. The scene is built as for the Hippobus test: a PixiStage, a
 * Landscape view with a Projector, and a WelriVex holding the town's actor sprite tree parsed from
 * the actors.bin asset. The cars enter and leave the stage only through their parent container,
 * not one by one.
 */
package yo.lib.gl.town.car

import android.opengl.GLES20
import app.core2.AppContext
import app.device.FbDisplayObject
import app.render.Projector
import java.io.File
import landscape.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.TestRenderer
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureManager
import sound.SoundManager
import yo.lib.gl.town.street.WelriVex
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifestIo
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class PoliceCarTest {

    /** A police car or an ambulance whose street leaves the stage and comes back has one beacon on its roof, not two. */
    @Test
    fun aBeaconCarPutBackOnTheStageHasOneBeacon() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val renderer = TestRenderer()
        renderer.stage = PixiStage(renderer)
        val context = LandscapeContext(renderer, momentModel, SoundManager())
        momentModel.apply()
        val landscape = object : Landscape() {
            override fun doInit() {
                setView(LandscapeView(this))
            }
        }
        val info = LandscapeInfo("test")
        info.manifest = LandscapeManifestIo.loadJson("{\"name\":\"Town\"}".byteInputStream())
        landscape.initialize(context, info)
        // The Projector is set on the view before any car is made.
        landscape.view.projector = Projector()
        val welriVex = WelriVex("town")
        landscape.view.add(welriVex)
        // the town's actors art, its texture as once loaded
        val manager = TextureManager(renderer)
        val texture = Texture(manager, GLES20.GL_TEXTURE_2D)
        manager.add(texture)
        // The actor sprite tree built from the asset file supplies the car art, including the
        // beacon, over a texture registered in the manager above.
        welriVex.debugSetActorsSpriteTree(SpriteTree(texture, FbDisplayObject.parse(File("src/main/assets/town/actors/actors.bin").readBytes())))

        // The police flags, and the beacon switch on the Fiat500, are set before the cars are
        // added to a container.
        val cars = listOf(
            Fiat500(welriVex).also { it.police = true; it.setBeaconOn(true) },
            FordCrown(welriVex).also { it.police = true },
            Ambulance(welriVex)
        )
        val street = DisplayObjectContainer()
        // All cars go into the street while it is off the stage. Attaching the street then brings
        // them all onto the stage together.
        cars.forEach { street.addChild(it) }
        renderer.stage.addChild(street)
        // Detaching and reattaching the parent makes each car leave and enter the stage a second
        // time.
        renderer.stage.removeChild(street)
        renderer.stage.addChild(street)
        // Counts the children named "beaconLight_mc" in each car's content container and expects
        // exactly one per car. The cast throws if a car's content is not a container.
        assertEquals(listOf(1, 1, 1), cars.map { car -> (car.content as DisplayObjectContainer).children.count { it.name == "beaconLight_mc" } })
    }
}
