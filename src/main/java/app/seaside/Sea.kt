/*
 * Builds the seaside scene. The constructor adds waves, yachts, CuttersPart, motor vessels,
 * MastsPart, the beacon and three tappable steeps as children, and configures a shared Projector
 * that vessels and yachts use for depth. On attach it creates one container per entry in channels,
 * layered relative to the named steeps, and on detach it removes them. Children look up their
 * container by channel index, so channelSprites is filled only between doAttach and doDetach.
 */
package app.seaside

import app.core2.Config
import app.render.Projector
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.parts.TappableGroundPart

class Sea : LandscapePart("sea_mc") {
    val parallax = Projector()

    private var waves: WavesPart? = null
    private var yachts: YachtsPart? = null
    private var birds: CuttersPart? = null
    private var motorVessels: MotorVesselsPart? = null
    private var seagulls: MastsPart? = null
    private var boats: BeaconPart? = null
    var channelSprites: Array<DisplayObjectContainer> = arrayOf()
        private set
    
    init {
        parallax.seaLevel = seaLevel
        parallax.horizon = 150f
        // The picture plane at the depth of the sea's own focal length (WavesPart's wave sheet).
        parallax.focalLength = 200f
        parallaxDistance = maxDistance

        waves = WavesPart()
        add(waves!!)

        yachts = YachtsPart()
        add(yachts!!)

        birds = CuttersPart()
        add(birds!!)

        motorVessels = MotorVesselsPart()
        add(motorVessels!!)

        seagulls = MastsPart()
        add(seagulls!!)

        boats = BeaconPart()
        // When tracking is enabled, the beacon starts paused and shifted by an offset of 350.
        if (Config.trackingEnabled) {
            boats!!.setPlay(false)
            boats!!.offset = 350f
        }

        add(boats!!)

        // The names run from steep1_mc to steep3_mc, each paired with the matching entry of
        // steepOffsets.
        for (i in steepOffsets.indices) {
            add(TappableGroundPart("steep" + (i + 1) + "_mc", steepOffsets[i]))
        }
    }

    override fun doAttach() {
        val container = container
        // This starts empty, since the initializer lambda never runs for a size of 0.
        val channelSprites = MutableList<DisplayObjectContainer>(0) { DisplayObjectContainer() }
        for (i in 0..<channels.size) {
            val channel = channels[i]
            val name = "channel" + (i + 1) + "_mc"
            val sprite = DisplayObjectContainer()
            sprite.name = name
            var added = false
            channel.steepName?.let {
                // Inserting at the steep's current index puts the channel just beneath that steep
                // in draw order. A channel without steepName is appended on top.
                val index = container.children.indexOf(container.getChildByName(it))
                container.addChildAt(sprite, index)
                added = true
            }

            if (!added) container.addChild(sprite)

            channelSprites.add(sprite)
        }
        
        this.channelSprites = channelSprites.toTypedArray()
    }

    override fun doDetach() {
        for (s in channelSprites) {
            s.requireParent().removeChild(s)
        }

        channelSprites = arrayOf()
    }

    companion object {
        private var maxDistance = 800f

        private var seaLevel = 120f

        val steepOffsets = floatArrayOf(600f, 680f, 1500f)

        @JvmField
        var channels = arrayOf(
                app.seaside.ChannelInfo(76.3f, 895.3f, 0f, 0f, 265f, 655f, null),
                app.seaside.ChannelInfo(71.3f, 851.3f, 0f, 0f, 785f, 800f, "steep1_mc"),
                app.seaside.ChannelInfo(76.3f, 613.3f, 0f, 0f, 1055f, 1535f, "steep2_mc"),
                app.seaside.ChannelInfo(51.300003f, 514.3f, 0f, 0f, 2200f, 2200f, "steep3_mc"))

        @JvmField
        var seaY = 200f
    }
}
