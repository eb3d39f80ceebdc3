/*
 * Assembles the runway landscape: a view with far distance 200 and a polyline hit area, one season
 * book holding every scene part with its parallax distance, and an ambient sound controller.
 * doInit must run before runwayStage, prepareTrack or prepareShot, which all reach the stage
 * through the runway part. Play changes and disposal go on to the sound controller, and
 * prepareShot poses a fixed plane before invoking its callback.
 */
package app.landscape2

import app.downtown.CityLandscape
import landscape.RunwayPart
import landscape.RunwayStage
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.DisplayObjectContainer
import seasonal.pumpkin.PumpkinDecoration
import terminal.TerminalPart
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.core.PolylineHitTester
import yo.lib.mp.gl.landscape.parts.Bird
import yo.lib.mp.gl.landscape.parts.GroundCover
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.gl.landscape.parts.TappableGroundPart

/**
 * Landscape for the runway scene: builds the view, its hit polyline, all parts under one season
 * book, and the ambient sound controller.
 */
class RunwayLandscape : Landscape() {
    companion object {

    }

    override fun doInit() {
        val lv = LandscapeView(this)
        lv.setFarDistance(200f)
        this.setView(lv)
        // The points run from x 0 to x 960 with y stepping between 620 and 810, and
        // PolylineHitTester uses them as the view's hit area.
        val hitPolyline = arrayOf(
        Point3(0f, 680f),
        Point3(150f, 680f),
        Point3(150f, 760f),
        Point3(225f, 760f),
        Point3(225f, 620f),
        Point3(328f, 620f),
        Point3(328f, 730f),
        Point3(390f, 730f),
        Point3(460f, 740f),
        Point3(460f, 780f),
        Point3(520f, 780f),
        Point3(520f, 700f),
        Point3(640f, 700f),
        Point3(640f, 770f),
        Point3(690f, 770f),
        Point3(690f, 670f),
        Point3(757f, 670f),
        Point3(757f, 800f),
        Point3(757f, 810f),
        Point3(960f, 810f)
        )
        lv.setHitTester(PolylineHitTester(hitPolyline))

        val sb = SpriteTreeSeasonBook("seasonBook")
        sb.setNativeLandscape(this, 0)
        lv.viewHolder.add(sb)
        val groundCover = GroundCover("ground_mc", 10f, 250f)
        groundCover.winter = true
        sb.add(groundCover)
        groundCover.parallaxDistance = 200f
        val treesPart = TappableGroundPart("trees_mc", 400f)
        treesPart.parallaxDistance = 400f
        sb.add(treesPart)
        val sc = SignGroup()
        sc.parallaxDistance = 200f
        sb.add(sc)
        val bc = BeaconGroup()
        bc.parallaxDistance = 200f
        sb.add(bc)
        val lc = LanternGroup()
        lc.parallaxDistance = 250f
        sb.add(lc)
        run {
            val poleGroup = PoleGroup()
            poleGroup.parallaxDistance = 250f
            sb.add(poleGroup)
        }
        run {
            val part = WindSockPart()
            part.parallaxDistance = 200f
            sb.add(part)
        }
        run {
            // CityLandscape is added without setting a parallax distance.
            val part = CityLandscape()
            sb.add(part)
        }
        run {
            val part = TerminalPart()
            part.parallaxDistance = 280f
            sb.add(part)
        }
        // Kept in a field because runwayStage and prepareShot read the stage through this part;
        // both need doInit to have run first.
        runway = RunwayPart()
        runway.parallaxDistance = 250f
        sb.add(runway)
        run {
            // The bird flock takes distance 300 and ground_mc as arguments, and gets a vector
            // height of 1000 after it joins the season book.
            val part = Bird(300f, "birds", "ground_mc")
            part.parallaxDistance = 300f
            sb.add(part)
            part.setVectorHeight(1000f)
        }
        run {
            // The pumpkin sits at world point (310, 940) with base scale 1 and a scale variance of
            // 0.1.
            val part = PumpkinDecoration(200f)
            part.worldX = 310f
            part.worldY = 940f
            part.scaleVariance = 0.1f
            part.scale = 1f
            sb.add(part)
        }

        // PelsaLixPart joins the season book only when the context's pelsaLixModel reports it is
        // enabled.
        if (context.pelsaLixModel.isEnabled()) {
            sb.add(PelsaLixPart())
        }

        // Sound is set up last, and setPlay is applied before start so the first applyVolume runs
        // under the landscape's current play state.
        soundController = SoundController(this.context)
        soundController.setPlay(isPlay)
        soundController.start()
    }

    private lateinit var runway: RunwayPart
    private lateinit var soundController: SoundController

    val runwayStage: RunwayStage
        get() = runway.runwayStage

    override fun prepareTrack(trackId: String) {
        runwayStage.onTrackChange()
    }

    override fun doPlayChange(play: Boolean) {
        soundController.setPlay(play)
    }

    /**
     * The controller is disposed before the base class cleans up, which also unsubscribes it from
     * context changes.
     */
    override fun doDispose() {
        soundController.dispose()
        super.doDispose()
    }


    /**
     * Finds the elParaguas plane for myItem, refreshes its light, flips and commits it, then
     * places its actor 50 scaled units right of the land's center at y -200 scaled; for example,
     * land width 960 and scale 1 give worldX 530 and worldY -200.
     */
    override fun prepareShot(shotId: String, callback: Runnable) {
        val rs = runwayStage
        val plane = rs.findPlane(rs.myItem, "elParaguas")

        plane.updateLight()
        plane.actor.flipX = true
        plane.commit()
        val pc = plane.actor
        pc.name = "screenshot-plane"
        val scale = view.vectorScale

        pc.worldX = (view.landWidth / 2 + 50 * scale)
        pc.worldY = (-200 * scale)
        // 10 degrees in radians
        pc.rotation = 0.17453292f
        pc.scaleX = -1f
        // content must be a DisplayObjectContainer holding topLight_mc, and the light is shown at
        // half alpha.
        val topLight = (pc.content as DisplayObjectContainer).getChildByName("topLight_mc")
        topLight.isVisible = true
        topLight.alpha = 0.5f

        // The callback runs synchronously once the pose is set.
        callback.run()
    }
}
