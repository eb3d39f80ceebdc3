package app.welrivex

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import yo.lib.gl.town.train.Carriage
import yo.lib.gl.town.train.DieselLocomotive
import yo.lib.gl.town.train.GoodsVan
import yo.lib.gl.town.train.PassengerFactory
import yo.lib.gl.town.train.PassengerTrain
import yo.lib.gl.town.train.SteamerLocomotive
import yo.lib.gl.town.train.Train
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * The railway behind the station street: now and then a passenger train (a diesel locomotive and
 * three to five carriages) or a goods train (a steam locomotive and three to five goods vans, each
 * of a kind its template randomises) comes through, one at a time; a tap on the weathercock calls
 * one at once, and the barber's scissors send the one there away.
 */
class TrainsPart : LandscapePart("trains") {
    private var train: Train? = null
    private var delayMs = -1L

    private val onTick = EventListener<Event> { tick(context.ticker.deltaTime) }

    private val onTrainExit = EventListener<ActorEvent> { removeTrain() }

    private val welriVex: TownWelriVex
        get() = (landscape as StreetLandscape).welriVex

    override fun doAttach() {
        scheduleNext()
        context.ticker.tickEvent.addListener(onTick)
    }

    override fun doDetach() {
        context.ticker.tickEvent.removeListener(onTick)
        removeTrain()
    }

    /**
     * A train stands at the station for a shot.
     */
    fun prepareForShot() {
        removeTrain()
        val train = spawn() ?: return
        train.x = view.landWidth / 3f
        train.state = 1
    }

    fun onCockTap() {
        if (train == null) spawn()
    }

    fun onScissorsTap() {
        train?.start()
    }

    private fun scheduleNext() {
        delayMs = (MIN_DELAY_MS + (MAX_DELAY_MS - MIN_DELAY_MS) * Math.random()).toLong()
    }

    private fun tick(deltaMs: Long) {
        if (!isPlay || train != null) return
        delayMs -= deltaMs
        if (delayMs > 0) return
        spawn()
    }

    private fun spawn(): Train? {
        val view = view
        val passengerFactory = PassengerFactory(welriVex.menController.factory, welriVex.menController.densityController)
        val train = if (Math.random() < 0.5) PassengerTrain(view) else Train(view, "goods")
        (train as? PassengerTrain)?.randomise()
        train.direction = if (Math.random() < 0.5) 1 else 2
        val locoDob = buildDobForKeyOrNull(if (train is PassengerTrain) "DieselLocomotive" else "SteamerLocomotive") as? DisplayObjectContainer ?: return null
        val headlight = buildDobForKey("Headlight")
        val engineer = passengerFactory.randomiseEngineer()
        train.attachVan(if (train is PassengerTrain) DieselLocomotive(train, view, locoDob, engineer, headlight)
            else SteamerLocomotive(train, view, locoDob, welriVex.armatureFactoryCollection!!.getArmatureFactory("steamer").buildArmature("engine"), engineer, headlight))
        val count = 3 + (Math.random() * 3).toInt()
        for (i in 0 until count) {
            if (train !is PassengerTrain) {
                val van = GoodsVan(train, welriVex.actorsSpriteTree, view, buildDobForKey("GoodsVan"))
                van.template = GoodsVan.Template().apply { randomise() }
                van.randomise()
                train.attachVan(van)
                continue
            }
            val carriage = Carriage(train, welriVex.actorsSpriteTree, view, buildDobForKey("Carriage"), passengerFactory)
            carriage.first = i == 0
            carriage.last = i == count - 1
            carriage.randomise()
            train.attachVan(carriage)
        }
        // On the rails, drawn at the art's size (the picture plane), at the speed the engine sounds full
        train.worldZ = view.projector.pictureZ
        train.setScreenY(container.parent?.getChildByNameOrNull("rails")?.y ?: 0f)
        train.preferredVx = 0.2f * view.vectorScale
        train.x = if (train.direction == 2) train.leftBorderX else train.rightBorderX
        train.onExit.add(onTrainExit)
        train.ticker = context.ticker
        container.addChild(train)
        this.train = train
        train.start()
        return train
    }

    private fun removeTrain() {
        val train = train ?: return
        this.train = null
        train.onExit.remove(onTrainExit)
        train.parent?.removeChild(train)
        train.dispose()
        scheduleNext()
    }

    private companion object {
        const val MIN_DELAY_MS = 30000L
        const val MAX_DELAY_MS = 180000L
    }
}
