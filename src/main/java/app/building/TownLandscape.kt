/*
 * Builds a town scene and stages it for fixed shots and animated tracks. doInit creates the view
 * and a projector, then builds a tree of parts under a season book: ground, lights, landmarks,
 * house rows, the welriVex town life with its cafe, lanterns, birds, planes, decorations and
 * balloons. It also starts the wind and sound models, whose play state then follows doPlayChange.
 * prepareShot and the track spawners clear welriVex and place vehicles, animals and people at
 * fixed x positions scaled by view.vectorScale. Shots leave vehicles unstarted, while tracks call
 * start() on them. For shot "1", lightning boxes are added to the sky before the callback runs.
 * The winter track keeps a gift timer in giftTimer, which its own listener, the Moroz exit
 * listener and doDispose can each stop or clear.
 */
package app.building

import dragonBones.animation.Animation
import app.core2.DirectionMath
import app.render.Vector2
import app.town.ClassicTownLife
import app.time.DelayTimer
import app.render.Projector
import app.airplane.AirplaneSpawner
import app.season.decor.SeasonDecorController
import app.houses.HouseRowBack
import balloons.BalloonsPart
import lightning.LightningBox
import lightning.LightningLayer
import app.sky.SkyBox
import landscape.firstline.FirstLineLandscape
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.task.Task2
import app.newyear.NewYearTree
import wind.WindModel
import yo.lib.gl.town.cafe.Cafe
import yo.lib.gl.town.cafe.CafeChairLocation
import yo.lib.gl.town.car.Bus
import yo.lib.gl.town.car.CarStreet
import yo.lib.gl.town.car.Lorry
import yo.lib.gl.town.car.Taxi
import yo.lib.gl.town.car.WvBug
import yo.lib.gl.town.cat.Cat
import yo.lib.gl.town.cat.CatBody
import yo.lib.gl.town.creature.StreetWalkScript
import yo.lib.gl.town.dog.Dog
import yo.lib.gl.town.dog.DogBody
import yo.lib.gl.town.lantern.Lanterns
import yo.lib.gl.town.man.ClassicCreatureFactory
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.moroz.Moroz
import yo.lib.gl.town.street.MenController
import yo.lib.gl.town.street.MorozClausController
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLocation
import yo.lib.gl.town.vehicle.StreetVehicle
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.Bird
import yo.lib.mp.gl.landscape.parts.GroundCover
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import yo.lib.mp.gl.landscape.parts.SpriteTreeSeasonBook
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel
import yo.lib.sound.town.TownSoundController
import platform.FeatureFlags

/**
 * The lateinit fields below are assigned in doInit, so the other overrides can only run after
 * initialisation.
 */
class TownLandscape: Landscape() {
    /**
     * Holds the pending winter gift delay, and is null when none is pending. It is cleared when
     * the timer fires, when the Moroz exits, or on dispose.
     */
    private var giftTimer: DelayTimer? = null

    companion object {

    }

    /**
     * Lightning boxes are removed only if addDecorations ran, and this happens before the
     * superclass detaches.
     */
    override fun doDetach() {
        if (myDecorationsAdded) {
            removeDecorations()
        }
        super.doDetach()
    }
    lateinit var houseLine1: FirstLineLandscape
    lateinit var houseLine2: HouseRowBack
    lateinit var welriVex: ClassicTownLife
    lateinit var windModel: WindModel

    private lateinit var soundController: TownSoundController

    /**
     * Adds the lightning decorations once the layer's atlas is loaded, then runs the callback.
     */
    private fun runWhenTaskDone(callback: Runnable) {
        val skyBox: SkyBox = view.skyHolder.get()
        val layer: LightningLayer = skyBox.lightningLayer
        if (layer.isAtlasLoaded()) {
            addDecorations()
            callback.run()
            return
        }
        var loadTask: Task2 = layer.loadTexture()
        // The listener removes itself before acting, so a later finish signal from the same task
        // cannot run the callback a second time.
        loadTask.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(e: Event) {
                loadTask.onFinishSignal.remove(this)
                addDecorations()
                callback.run()
            }
        })
    }

    /**
     * This flag is true between addDecorations and removeDecorations, and it makes addDecorations
     * a no-op when called again.
     */
    private var myDecorationsAdded = false

    /**
     * Adds two lightning boxes, one with 5 objects and one with 2, to the sky's lightning layer.
     * Each box is centred on the sky's middle and then shifted left and up or down by amounts
     * scaled by vectorScale.
     */
    private fun addDecorations() {
        if (myDecorationsAdded) {
            return
        }
        val skyBox: SkyBox = view.skyHolder.get()
        var layer: LightningLayer = skyBox.lightningLayer
        var objectCount = 5
        var box: LightningBox = layer.createBox(objectCount)
        layer.addChild(box)
        val vectorScale: Float = this.view.vectorScale
        // With a vectorScale of 1.0666667, the value doInit passes to setVectorScale, the box sits
        // 192 units left of the centred position.
        box.x = -180 * vectorScale + skyBox.width / 2 - box.body.width / 2
        // Wide layouts raise the box by 250 units and compact ones by 180. For example, with
        // vectorScale 1.0666667 a wide layout gives y = -42.67 - 266.67 = -309.33.
        var y: Float = -40 * vectorScale
        var flags = FeatureFlags
        if (flags.isWide) {
            y -= 250 * vectorScale
        }
        else if (flags.isCompact) {
            y -= 180 * vectorScale
        }
        box.y = y
        // The same variables are reused for the second, smaller box, which is placed 120 units
        // left of centre.
        objectCount = 2
        box = layer.createBox(objectCount)
        layer.addChild(box)
        box.x = -120 * vectorScale + skyBox.width / 2 - box.body.width / 2
        // The second box starts 40 units below the origin, so in a compact layout y = 42.67 - 192
        // = -149.33 at vectorScale 1.0666667.
        y = 40 * vectorScale
        if (flags.isWide) {
            y -= 250 * vectorScale
        }
        else if (flags.isCompact) {
            y -= 180 * vectorScale
        }
        box.y = y
        myDecorationsAdded = true
    }

    /**
     * removeChildren clears every child of the lightning layer, not only the two boxes added
     * above, and then resets the flag.
     */
    private fun removeDecorations() {
        val skyBox: SkyBox = view.skyHolder.get()
        var layer: LightningLayer = skyBox.lightningLayer
        layer.removeChildren()
        myDecorationsAdded = false
    }


    /**
     * Stages a still scene. Vehicles are positioned but never started, and animated characters are
     * frozen by gotoAndStop. The callback runs synchronously, except for shot "1", where it may be
     * deferred until the lightning texture has loaded.
     */
    override fun prepareShot(shotId: String, callback: Runnable) {
        welriVex.clear()
        var menController: MenController = welriVex.menController
        menController.populate(10)

        // Santa Claus is shown when forced by the season decorations or for shot "12"
        var addSnowman = SeasonDecorController.forceVisible
        if (shotId == "12") addSnowman = true

        if (addSnowman) {
            // checkNotNull throws IllegalStateException if the men controller has no Moroz
            // controller.
            var snowmanFactory: MorozClausController = checkNotNull(menController.morozClausController)
            var snowman = snowmanFactory.createMan(0)

            // The Moroz stands on the first street listed in manStreetIndices, at that street's z2
            // depth.
            var road: Street = welriVex.streets[welriVex.manStreetIndices[0]]
            var manLocation: StreetLocation = StreetLocation()
            manLocation.road = road
            // Shot "0" uses 515 and any other shot uses 525. For shot "12" this gives 525 *
            // 1.0666667 = 560 when vectorScale is 1.0666667.
            var x: Float = if (shotId == "0") 515f else 525f
            manLocation.x = x * view.vectorScale
            manLocation.z = road.z2
            snowman.selectStreetLocation(manLocation)
            var animation: Animation = snowman.body.requireCurrentArmature().animation
            // The armature is stopped on its default animation and then advanced, 400 for shot "0"
            // and 800 otherwise, to fix a specific pose.
            animation.gotoAndStop("default")
            animation.advanceTime(if (shotId == "0") 400L else 800L)
        }
        var taxi: Taxi
        var taxiLocation: StreetLocation
        var bus: Bus
        var bugL: StreetVehicle
        var lorryL: Lorry
        var streetIndex: Int = 0

        var streetL: CarStreet = welriVex.streets[streetIndex] as CarStreet
        var vectorScale: Float = this.view.vectorScale

        // The bug in lane 1 of street 0 appears only in scenes without the Moroz.
        if (!addSnowman) {
            taxiLocation = StreetLocation()
            taxiLocation.lane = streetL.lanes[1]
            taxiLocation.x = 490 * vectorScale
            bugL = WvBug(welriVex)
            bugL.color1 = 0x7acade
            bugL.setStreetLocation(taxiLocation)
        }

        // The taxi sits in lane 0 of street 0 at 740 units, with its taxi flag set.
        taxiLocation = StreetLocation()
        taxiLocation.lane = streetL.lanes[0]
        taxiLocation.x = 740 * vectorScale
        taxi = Taxi(welriVex)
        taxi.taxi = true
        taxi.setStreetLocation(taxiLocation)

        // The lorry is placed in lane 0 at 220 units, with the bread decoration and a randomised
        // style.
        taxiLocation.x = 220 * vectorScale
        taxiLocation.lane = streetL.lanes[0]
        lorryL = Lorry(welriVex)
        lorryL.setDecorationAndStyle(Lorry.BREAD, null)
        lorryL.randomiseStyle()
        lorryL.setStreetLocation(taxiLocation)

        streetIndex = 3
        streetL = welriVex.streets[streetIndex] as CarStreet
        taxiLocation = StreetLocation()
        taxiLocation.lane = streetL.lanes[0]


        streetIndex = 4
        streetL = welriVex.streets[streetIndex] as CarStreet
        // The bus on street 4 appears only when there is no Moroz.
        if (!addSnowman) {
            taxiLocation = StreetLocation()
            taxiLocation.lane = streetL.lanes[0]
            taxiLocation.x = 430 * vectorScale
            bus = Bus(welriVex)
            bus.setStreetLocation(taxiLocation)
        }
        // The cast throws ClassCastException if the factory returns something other than a Cat for
        // "cat".
        var cat: Cat = ClassicCreatureFactory.create(this.welriVex.creatureContext, "cat") as Cat
        // The cat is drawn at half of vectorScale, in profile and gray, on street 1 at x 350, 10
        // scaled units less than that street's z2.
        cat.vectorScale = 0.5f * vectorScale
        cat.direction = 1;

        streetIndex = 1;
        var catStreet: Street = welriVex.streets[streetIndex]
        var catBody: CatBody = cat.catBody
        catBody.setStyle(CatBody.GRAY)
        catBody.selectArmature("Profile")
        cat.worldX = 350 * vectorScale
        cat.worldZ = catStreet.z2 - 10 * vectorScale

        welriVex.addActor(cat)

        // The gentleman and dog use roads[2] rather than streets, and they appear only without the
        // Moroz.
        if (!addSnowman) {
            var factory = menController.factory
            var dude: Man = factory.createMan("gentleman")
            var body = dude.manBody
            dude.profileProjection = true;
            dude.randomise()

            var manLocation: StreetLocation = StreetLocation()
            var streetC: Street = welriVex.roads[2] as Street
            manLocation.road = streetC
            var dudeX: Float = 530f
            manLocation.x = dudeX * vectorScale
            manLocation.z = streetC.z2 - 0 * vectorScale
            manLocation.direction = 2
            dude.selectStreetLocation(manLocation)
            var animation: Animation = body.requireCurrentArmature().animation
            animation.gotoAndStop("default")
            // As with the Moroz, the default animation is frozen 800 into its timeline.
            animation.advanceTime(800L)
            var dog: Dog = ClassicCreatureFactory.create(this.welriVex.creatureContext, "dog") as Dog
            var dogBody: DogBody = dog.dogBody
            dogBody.color = 0
            dog.randomise()
            dogBody.selectArmature("Profile")
            dog.vectorScale = 0.35f * vectorScale
            // The dog is offset 20 scaled units, about 21.33 at vectorScale 1.0666667, multiplied
            // by the sign DirectionMath gives for the man's direction. It copies his z, direction
            // and speed.
            dog.worldX = dude.worldX + 20 * vectorScale * DirectionMath.getDirectionSign(dude.direction)
            dog.worldZ = dude.worldZ
            dog.direction = dude.direction
            dog.speed = dude.speed
            welriVex.addActor(dog)

        }

        // The cafe must exist, and chairPair must hold at least two chair locations, one for each
        // seated man.
        var cafe: Cafe = checkNotNull(welriVex.cafe)
        var chairLocations: Array<CafeChairLocation> = cafe.chairPair
        menController.spawnManInChair(chairLocations.get(0))
        menController.spawnManInChair(chairLocations.get(1))

        // Only shot "1" waits for the lightning decorations. Every other shot finishes
        // immediately.
        if (shotId == "1") {
            runWhenTaskDone(callback)
            return
        }
        callback.run()
    }

    /**
     * Track ids other than "winter" and "spring" leave the scene unchanged.
     */
    override fun prepareTrack(trackId: String) {
        if (trackId == "winter") {
            spawnWinterTraffic()
        }
        else if (trackId == "spring") {
            spawnSpringTraffic()
        }
    }

    /**
     * Uses the same street 0 layout as a shot without the Moroz, but every vehicle is started. It
     * adds a double-decker bus and two each of bikes, dog walkers and cats.
     */
    private fun spawnSpringTraffic() {
        welriVex.clear()
        welriVex.menController.populate(10)
        var streetIndex = 0

        var streetL: CarStreet = welriVex.streets[streetIndex] as CarStreet
        var vectorScale: Float = this.view.vectorScale
        var taxiLocation: StreetLocation = StreetLocation()
        taxiLocation.lane = streetL.lanes[1]
        taxiLocation.x = 490 * vectorScale
        var bugL: WvBug = WvBug(welriVex)
        bugL.color1 = 0x7acade
        bugL.setStreetLocation(taxiLocation)
        bugL.start()

        taxiLocation = StreetLocation()
        taxiLocation.lane = streetL.lanes[0]
        taxiLocation.x = 740 * vectorScale
        var taxi: Taxi = Taxi(welriVex)
        taxi.taxi = true
        taxi.setStreetLocation(taxiLocation)
        taxi.start()

        taxiLocation.x = 220 * vectorScale
        taxiLocation.lane = streetL.lanes[0]
        var lorryL: Lorry = Lorry(welriVex)
        lorryL.setDecorationAndStyle(Lorry.BREAD, null)
        lorryL.randomiseStyle()
        lorryL.setStreetLocation(taxiLocation)
        lorryL.start()

        streetIndex = 4
        streetL = welriVex.streets[streetIndex] as CarStreet
        taxiLocation = StreetLocation()
        taxiLocation.lane = streetL.lanes[0]
        // This x is not multiplied by vectorScale, unlike the other positions.
        taxiLocation.x = 800f
        var bus: Bus = Bus(welriVex)
        bus.setDoubleDecker(true)
        bus.setStreetLocation(taxiLocation)
        bus.start()

        var menController = welriVex.menController
        // Each of these controllers must be present, or checkNotNull throws.
        var bikesController = checkNotNull(welriVex.bikesController)
        bikesController.spawn(false)
        bikesController.spawn(false)
        var dogWalkersController = checkNotNull(welriVex.dogWalkersController)
        dogWalkersController.spawn(false)
        dogWalkersController.spawn(false)
        var catController = checkNotNull(welriVex.catController)
        catController.spawn(false)
        catController.spawn(false)
        var chairLocations = checkNotNull(welriVex.cafe).chairPair
        menController.spawnManInChair(chairLocations[0])
        menController.spawnManInChair(chairLocations[1])
    }

    /**
     * Stages the winter track: a walking Moroz who launches gifts after a delay, moving traffic,
     * two cats and two seated men.
     */
    private fun spawnWinterTraffic() {
        welriVex.clear()
        var menController = welriVex.menController
        menController.populate(10)

        // Clears any existing particles before the Moroz is created.
        checkNotNull(welriVex.particleManager).clean()

        var morozRally = checkNotNull(menController.morozClausController)

        var snowman: Moroz
        var manLocation: StreetLocation
        var road: Street

        manLocation = StreetLocation()
        road = welriVex.streets[welriVex.manStreetIndices[0]]
        manLocation.road = road
        var vectorScale: Float = view.vectorScale
        manLocation.x = 430 * vectorScale
        manLocation.z = road.z2 - 0 * vectorScale
        manLocation.direction = 2
        snowman = morozRally.createMan(0)
        // The speed is tied to the Moroz's own vectorScale, so a scale of 2 gives 0.1543. Setting
        // both preferredSpeed and speed makes him start at that pace.
        var snowmanSpeed = snowman.vectorScale * 0.07714286f
        snowman.preferredSpeed = snowmanSpeed
        snowman.speed = snowmanSpeed
        snowman.selectStreetLocation(manLocation)
        snowman.runScript(StreetWalkScript(snowman, road))

        // When the timer fires, the gifts are launched once, the listener removes itself and
        // giftTimer is cleared.
        var snowmanArrivalTimer: DelayTimer = DelayTimer(2500)
        snowmanArrivalTimer.start()
        snowmanArrivalTimer.changeEvent.add(object : EventListener<Event> {
            override fun onEvent(e: Event) {
                snowman.launchGifts()
                snowmanArrivalTimer.changeEvent.remove(this)
                giftTimer = null;
            }
        })
        giftTimer = snowmanArrivalTimer;

        // If the Moroz leaves before the timer fires, the pending timer is stopped, so gifts are
        // never launched for an absent Moroz.
        snowman.onExit.add(object : EventListener<ActorEvent> {
            override fun onEvent(e: ActorEvent) {
                snowman.onExit.remove(this)
                val timer = giftTimer
                if (timer != null) {
                    timer.stop()
                    giftTimer = null
                }
            }
        })


        var taxi: Taxi
        var taxiLocation: StreetLocation
        var bus: Bus
        var lorryL: Lorry
        var streetIndex: Int = 0

        var streetL: CarStreet = welriVex.streets[streetIndex] as CarStreet

        taxiLocation = StreetLocation()
        taxiLocation.lane = streetL.lanes[0]
        // The taxi starts at 1540 scaled units in lane 0, and the lorry starts at 0 in lane 1.
        taxiLocation.x = 1540 * vectorScale
        taxi = Taxi(welriVex)
        taxi.setStreetLocation(taxiLocation)
        taxi.start()

        taxiLocation.x = 0 * vectorScale
        taxiLocation.lane = streetL.lanes[1]
        lorryL = Lorry(welriVex)
        lorryL.setDecorationAndStyle(Lorry.BREAD, null)
        lorryL.randomiseStyle()
        lorryL.setStreetLocation(taxiLocation)
        lorryL.start()

        streetIndex = 4
        streetL = welriVex.streets[streetIndex] as CarStreet
        taxiLocation = StreetLocation()
        taxiLocation.lane = streetL.lanes[0]
        taxiLocation.x = 430 * vectorScale
        bus = Bus(welriVex)
        bus.setStreetLocation(taxiLocation)
        bus.start()

        var catController = checkNotNull(welriVex.catController)
        catController.spawn(false)
        catController.spawn(false)

        var chairLocations = checkNotNull(welriVex.cafe).chairPair
        menController.spawnManInChair(chairLocations[0])
        menController.spawnManInChair(chairLocations[1])
    }

    /**
     * Disposes the wind and sound models, stops any pending gift timer, then lets the superclass
     * dispose.
     */
    override fun doDispose() {
        windModel.dispose()
        soundController.dispose()
        giftTimer?.stop()
        giftTimer = null
        super.doDispose()
    }

    /**
     * Builds the scene in dependency order. The view is created first, windModel comes before the
     * lanterns and sound controller that take it, and houseLine1 comes before CafePart, which
     * reads its cafeHouse.
     */
    override fun doInit() {
        var view = LandscapeView(this)
        var vectorScale: Float = 1.0666667f;
        view.setVectorScale(vectorScale)
        view.setParallaxScale(40f, 10f)
        view.setNearDistance(1f)
        view.setFarDistance(400f)
        setView(view)

        var projector = Projector()
        // Every projector point is scaled by vectorScale, for example 1061 * 1.0666667 ≈ 1131.7.
        // The projector is then disabled.
        projector.setPoints(1061 * vectorScale, 1150 * vectorScale, 1179 * vectorScale, 775 * vectorScale)
        projector.ratio = 4.2322583F;
        projector.setBaseY(760 * vectorScale)
        projector.setEnabled(false)
        view.projector = projector

        // seasonBack is the root part. Far elements attach directly to it, while street-level
        // parts attach to welriVex.
        var seasonBack: SpriteTreeSeasonBook = SpriteTreeSeasonBook("seasonBook")
        seasonBack.setNativeLandscape(this, 0);
        view.viewHolder.add(seasonBack)
        // The wind model follows the landscape's play state and is shared with the lanterns and
        // the sound controller.
        windModel = WindModel()
        windModel.attach(this.context)
        windModel.setPlay(isPlay)
        var groundCover: GroundCover = GroundCover("ground", 100.0F, 500f)
        groundCover.distance = 5000f
        groundCover.winter = true
        groundCover.parallaxDistance = 400f
        seasonBack.add(groundCover)
        var lights = BuildingLightsEffect("ozerki")
        seasonBack.add(lights)
        var tvTower = LandmarkPart("tv_tower")
        seasonBack.add(tvTower)

        var cellTower: LandscapePart = LandmarkPart("cell_tower")
        seasonBack.add(cellTower)

        houseLine2 = HouseRowBack()
        houseLine2.parallaxDistance = 550f
        seasonBack.add(houseLine2)
        // Parts added to welriVex inherit its 400 parallax distance instead of setting their own.
        welriVex = ClassicTownLife("welriVex")
        welriVex.parallaxDistance = 400f
        seasonBack.add(welriVex)
        houseLine1 = FirstLineLandscape()
        welriVex.add(houseLine1)
        welriVex.add(ForestLandscape())
        var cafePart: LandscapePart = CafePart("cafe", houseLine1.cafeHouse)
        welriVex.add(cafePart)

        var monumentPart: LandscapePart = MonumentPart("monument")
        welriVex.add(monumentPart)
        var booth: LandscapePart = BoothPart("booth")
        welriVex.add(booth)
        // The lantern row is built with 4 lanterns, and index 1 receives egg 7 from the pelsaLix
        // model.
        var lanterns: Lanterns = Lanterns(4, 225f, windModel)
        var egg = context.pelsaLixModel.getEgg(7)
        lanterns.getLanternAtIndex(1).egg = egg
        welriVex.add(lanterns)

        var birds: Bird = Bird(300f, "birds", "secondLine")
        birds.parallaxDistance = Float.NaN
        birds.type = "crow"
        seasonBack.add(birds)
        birds.setVectorHeight(150f);

        var airplaneSpawner: AirplaneSpawner = AirplaneSpawner()
        airplaneSpawner.heightRange = Vector2(500.0F, 850f)
        airplaneSpawner.distanceRange = Vector2(500.0F, 2500f)
        seasonBack.add(airplaneSpawner)

        var lampPart: LandscapePart = LampPart()
        welriVex.add(lampPart)

        // The tree is positioned in unscaled vector coordinates, 578 by 1085.
        var treePart: LandscapePart = NewYearTree(269f, "newyearTree", "first_line_house_7")
        treePart.vectorX = 578f
        treePart.vectorY = 1085f
        welriVex.add(treePart)

        var snowmanBuilding = SnowmanPart("snowman", "booth")
        var snowmanBuildingDesiredWidth = 206f
        snowmanBuilding.vectorX = 605f
        snowmanBuilding.vectorY = 1160f
        snowmanBuilding.distance = snowmanBuildingDesiredWidth
        // The scale is 0.6 times vectorScale, about 0.64 at 1.0666667, and distance holds the 206
        // width value.
        snowmanBuilding.scale = view.vectorScale * 0.6f;
        welriVex.add(snowmanBuilding)
        balloonsPart = BalloonsPart("balloons", "secondLine")
        var balloonsX = 350f
        balloonsPart.point = Vector2(balloonsX, 1200f);
        // The area width is 922 * vectorScale, about 983.5 at 1.0666667.
        balloonsPart.setAreaWidth(922f * view.vectorScale)
        seasonBack.add(balloonsPart)
        var part: LandscapePart = LeftoverPart()
        welriVex.add(part)
        var pelsaLix: PelsaLixModel = this.context.pelsaLixModel
        // The part variable is reused. PelsaLixPart is added to seasonBack only when the model
        // reports it is enabled.
        if (pelsaLix.isEnabled()) {
            part = PelsaLixPart()
            seasonBack.add(part)
        }
        // The sound controller receives the current play state before start, and later changes
        // arrive through doPlayChange.
        soundController = TownSoundController(context, this.windModel)
        soundController.setPlay(isPlay)
        soundController.start()
    }

    /**
     * Forwards the play state to both the wind and sound models.
     */
    override fun doPlayChange(play: Boolean) {
        windModel.setPlay(play)
        soundController.setPlay(play)
    }
    /**
     * Assigned in doInit and added to seasonBack there.
     */
    lateinit var balloonsPart: BalloonsPart
}
