/*
 * Robolectric tests of LightSwitch, which the tests add to a minimal Landscape and give art named
 * "postbox" holding a "body" and a "flag". Each test builds a LandscapeContext over a TestRenderer
 * and a MomentModel, initializes the landscape, adds the art and only then attaches, so the art
 * exists when the switch is attached. The tests drive the switch by dispatching touch events on
 * its container and ticking the context's ticker with a fixed 200 ms delta. They then check the
 * flag's rotation: -PI/2 when off, 0 when on, and the steps taken between the two.
 */
package app.landscape.street

import app.core2.AppContext
import kotlin.math.PI
import landscape.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TestRenderer
import sound.SoundManager
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifestIo
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

@RunWith(RobolectricTestRunner::class)
class LightSwitchTest {
    /**
     * A bare DisplayEvent that carries only its type; position, time and every argument are zero,
     * and it has no targets. tap() sends type 0 and then type 1.
     */
    private class Touch(type: Int) : DisplayEvent(type, 0f, 0f, 0L) {
        override fun getArgCount() = 0
        override fun getFloatArg(i: Int) = 0f
        override fun getIntArg(i: Int) = 0
        override fun getFloatArgAt(i: Int) = 0f
        override fun getIntArgAt(i: Int) = 0
        override fun getTargetCount() = 0
    }

    @Test
    fun aTapTurnsTheSwitchAndItsFlagSwingsFrameByFrameToTheNewPose() {
        // Set first, so that the model and context built below have an application to use.
        AppContext.application = RuntimeEnvironment.getApplication()
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val context = LandscapeContext(TestRenderer(), momentModel, SoundManager())
        // Applied before the landscape is initialized with the context.
        momentModel.apply()

        val switch = LightSwitch("postbox", 245f)
        val landscape = object : Landscape() {
            override fun doInit() {
                val landscape = this
                setView(object : LandscapeView(landscape) {
                    // Left empty, so attaching the view adds nothing beyond the switch part.
                    override fun doAfterAttach() {}
                })
                parts.add(switch)
            }
        }
        val info = LandscapeInfo("test")
        // A manifest that holds only a name is enough to initialize the landscape.
        info.manifest = LandscapeManifestIo.loadJson("{\"name\":\"Street\"}".byteInputStream())
        landscape.initialize(context, info)
        // The street's art: the postbox with its body and its flag.
        val flag = DisplayObjectContainer().apply { name = "flag" }
        landscape.addChild(DisplayObjectContainer().apply {
            name = "postbox"
            addChild(DisplayObjectContainer().apply { name = "body" })
            addChild(flag)
        })
        // The switch is attached here, after the art is added, and it puts the flag in the off
        // pose.
        landscape.attach(null)
        // -PI/2 is about -1.5708 rad.
        val off = (-PI / 2).toFloat()
        assertEquals(off, flag.rotation)

        fun tap() {
            switch.container.onMotion.dispatch(Touch(0))
            switch.container.onMotion.dispatch(Touch(1))
        }
        fun frame() {
            // Every frame advances 200 ms, which at PI/1000 rad/ms is PI/5.
            context.ticker.deltaTime = 200
            context.ticker.tickEvent.dispatch(null)
        }

        // On: the flag stands up at PI/1000 rad a millisecond (PI/5 a 200 ms frame) and stops there.
        tap()
        frame()
        // -PI/2 + PI/5 = -0.3*PI, about -0.942. The tolerance allows for float rounding.
        assertEquals(off + (PI / 5).toFloat(), flag.rotation, 1e-4f)
        // Frame 2 reaches -0.1*PI, and frame 3 would pass 0, so the rotation must stop at exactly
        // 0 rather than at +0.1*PI.
        repeat(4) { frame() }
        assertEquals(0f, flag.rotation)
        // One more frame once upright leaves the flag where it is.
        frame()
        assertEquals(0f, flag.rotation)

        // Off again: back down to the pose it started in.
        tap()
        // The frames go to -0.2*PI, then -0.4*PI, and the third would pass -0.5*PI, so the
        // exact-equality check shows the flag stops at the off pose.
        repeat(3) { frame() }
        assertEquals(off, flag.rotation)
    }

    /** Turned on, then detached and attached again: the flag is back off, and a tap turns it on. */
    @Test
    fun aSwitchAttachedAgainStartsOffAndATapTurnsItOn() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val momentModel = MomentModel(Location(YoModel.locationManager, "test"), "test")
        val context = LandscapeContext(TestRenderer(), momentModel, SoundManager())
        momentModel.apply()
        val switch = LightSwitch("postbox", 245f)
        val landscape = object : Landscape() {
            override fun doInit() {
                val landscape = this
                setView(object : LandscapeView(landscape) {
                    override fun doAfterAttach() {}
                })
                parts.add(switch)
            }
        }
        val info = LandscapeInfo("test")
        info.manifest = LandscapeManifestIo.loadJson("{\"name\":\"Street\"}".byteInputStream())
        landscape.initialize(context, info)
        val flag = DisplayObjectContainer().apply { name = "flag" }
        landscape.addChild(DisplayObjectContainer().apply {
            name = "postbox"
            addChild(DisplayObjectContainer().apply { name = "body" })
            addChild(flag)
        })
        landscape.attach(null)
        fun tap() {
            switch.container.onMotion.dispatch(Touch(0))
            switch.container.onMotion.dispatch(Touch(1))
        }
        // Five frames give PI rad of swing, more than the PI/2 that either move needs, so the flag
        // ends at its target pose.
        fun frames() = repeat(5) {
            context.ticker.deltaTime = 200
            context.ticker.tickEvent.dispatch(null)
        }

        tap()
        frames()
        assertEquals(0f, flag.rotation)
        switch.detach()
        // Attaching again resets the flag to off, even though it was left upright.
        switch.attach()
        assertEquals((-PI / 2).toFloat(), flag.rotation)
        tap()
        frames()
        assertEquals(0f, flag.rotation)
    }
}
