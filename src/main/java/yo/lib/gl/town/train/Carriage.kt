/*
 * Builds one passenger carriage from a named display tree and drives its tint, passengers and
 * wheels. The init block looks up the required child parts, sets the attach offset and wheel
 * radius scaled by the view's vector scale, and reads the wheels. randomise paints the wall with
 * the train's carriage colour, sets doorway visibility, and seats random passengers behind the
 * glass. doUpdateLight rebuilds the light and air colour matrices and applies them to the body,
 * wheels and glass. tick turns the wheels from the train's speed before handing over to Van. Set
 * first and last before randomise, because they decide which doorways show.
 */
package yo.lib.gl.town.train

import landscape.applyLightTransform
import rs.lib.mp.color.ColorMatrixUtil
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.core.LandscapeView

class Carriage(train: PassengerTrain, val spriteTree: SpriteTree, landscapeView: LandscapeView, dob: DisplayObject, private val passengerFactory: PassengerFactory): Van(train, landscapeView, dob) {
    var first = false
    var last = false
    val body: DisplayObjectContainer
    private val leftDoorway: DisplayObject
    private val rightDoorway: DisplayObject
    val glass: DisplayObject
    private val backGlass: DisplayObject
    private val backWall: DisplayObject
    private val wall: DisplayObject
    private val top: DisplayObject
    private val label: DisplayObject
    /**
     * Light matrix shared by the body and both wheels; it is rebuilt on each doUpdateLight.
     */
    private val lightCt = ColorMatrixUtil.createMatrix()
    val airCt = ColorMatrixUtil.createMatrix()
    /**
     * Scratch matrix that holds the glass tint before it is multiplied by airCt.
     */
    val v = ColorMatrixUtil.createMatrix()

    init {
        // Every part is required: the cast or the !! throws if a named child is missing, so the
        // display tree must provide all eight names.
        body = container.getChildByNameOrNull("body") as DisplayObjectContainer
        leftDoorway = body.getChildByNameOrNull("leftDoorway")!!
        rightDoorway = body.getChildByNameOrNull("rightDoorway")!!
        glass = container.getChildByNameOrNull("glass")!!
        backGlass = container.getChildByNameOrNull("backGlass")!!
        backWall = container.getChildByNameOrNull("backWall")!!
        wall = body.getChildByNameOrNull("wall")!!
        top = body.getChildByNameOrNull("top")!!
        label = body.getChildByNameOrNull("label")!!
        val vectorScale = landscapeView.vectorScale
        attachX = 349.55f * vectorScale
        wheelRadius = 14.5f * vectorScale
        top.setColorLight(0x888888)
        label.alpha = .8f
        readWheels(container)
    }

    /**
     * The passenger is created with autodispose set, so it is disposed with the container it
     * joins.
     */
    private fun addRandomPassenger(x: Float, y: Float, direction: Int) {
        val man = passengerFactory.randomisePassenger()
        man.autodispose = true

        // Passengers are inserted below the glass layer
        val i = container.getChildIndexByName("glass")
        // Fails with IllegalStateException if the tree has no glass child.
        check(i != -1) { "glass not found in the Carriage" }

        man.x = x
        man.y = y
        man.direction = direction
        // Inserting at the glass index pushes glass up by one, so each later passenger also lands
        // just under it.
        container.addChildAt(man, i)
    }

    private fun randomisePassengers() {
        val vectorScale = landscapeView.vectorScale
        val passengerDensity = (train as PassengerTrain).passengerDensity
        // Five seat pairs, 47 units apart, with one passenger facing direction 2 and one facing
        // direction 1. Each seat is filled with probability 0.9 × density, so a density of 0.5
        // gives 10 × 0.45 = 4.5 passengers on average. Example for i = 2: the first x lies in
        // 179.65 to 183.65 and the second in 204 to 208, each times vectorScale.
        for(i in 0 until 5) {
            if (Math.random() < .9f * passengerDensity) {
                val x = ((85.65f + i * 47 + (4 * Math.random())) * vectorScale).toFloat()
                addRandomPassenger(x, -48f * vectorScale, 2)
            }
            if (Math.random() < .9f * passengerDensity) {
                val x = ((114f + i * 47 - (4 * Math.random())) * vectorScale).toFloat()
                addRandomPassenger(x, -48f * vectorScale, 1)
            }
        }
    }

    override fun doTapDown() {
        if (train.state == 1 || train.state == 3) {
            startSound("bus_applause", 10f)
        }
        else startSound("bus_ouch", 10f)
    }

    override fun doUpdateLight() {
        // The carriage's depth relative to the projector scale, so the light varies with distance.
        val myRelScale = worldZ /landscapeView.projector.scale
        context.applyLightTransform(lightCt, myRelScale)
        context.applyLightTransform(airCt, myRelScale, "light")

        body.setColorTransform(lightCt)
        wheel1?.setColorTransform(lightCt)
        wheel2?.setColorTransform(lightCt)

        backGlass.alpha = .5f
        backGlass.color = 0x555555
        backWall.color = 0x555555

        // Glass colour = v × airCt, written into the requested matrix and committed by
        // applyColorTransform. At night v gets an offset colour at weight 0.1; by day a colour at
        // weight 0.3.
        val ct = glass.requestColorTransform()
        if (context.isNight())  {
            ColorMatrixUtil.setOffsetFromInt(v, 0x8c7f41, .1f)
            ColorMatrixUtil.multiplyMatrices(v, airCt, ct)
        }
        else {
            ColorMatrixUtil.setColorFromInt(v, 0x73898c, .3f)
            ColorMatrixUtil.multiplyMatrices(v, airCt, ct)
        }
        glass.applyColorTransform()
    }

    override fun randomise() {
        val ct = wall.requestColorTransform()
        val color = (train as PassengerTrain).carriageColor
        ColorMatrixUtil.setColor(ct, color)
        wall.applyColorTransform()

        // The first carriage hides its left doorway and the last hides its right, and neither
        // shows unless the train has doorways.
        leftDoorway.isVisible = !first && train.haveDoorways
        rightDoorway.isVisible = !last && train.haveDoorways

        val color1 = train.carriageColor
        randomisePassengers()
    }

    override fun tick(millis: Long) {
        // The angle grows in proportion to the distance moved this frame (vx × millis), with the
        // sign reversed.
        val wheelDeltaAngle = -(train.vx * millis) * dxToAngleFactor
        wheel1RotatedPart?.let { it.rotation += wheelDeltaAngle }
        wheel2RotatedPart?.let { it.rotation += wheelDeltaAngle }
        super.tick(millis)
    }
}
