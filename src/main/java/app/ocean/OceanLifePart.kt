/*
 * Populates the ocean landscape's water with vessels and animals and keeps new ones arriving at
 * timed intervals. Once the preload task has supplied the sprite tree, doAfterAttach does its
 * setup in order: it seeds a per-id table of due times, derives spawnFactor from the vessel
 * presets, fills the scene with vessels, checks the Titanic schedule, and subscribes to the ticker
 * and to the landscape's change signal. On each tick, spawnDueAnimals lays out the projector and
 * calls spawnVessel or spawnAnimal for each id whose time has come, and those paths write the next
 * due time back into the table. The companion holds presets shared by every instance, and some
 * spawn paths overwrite their fields. doDetach unsubscribes and empties the container, and
 * doDispose frees the sprite tree.
 */
package app.ocean

import app.core2.CrashReporter
import app.core2.Config
import app.core2.DirectionMath
import app.core2.nowMillis
import app.render.Vector2
import app.ocean.life.Duck
import app.ocean.life.Iceberg
import app.ocean.life.SinkingVessel
import app.ocean.life.SmallCreature
import vessel.VesselBase
import vessel.WarShip
import app.ocean.life.Waterbird
import app.ocean.life.Light
import app.time.DateTimeUtil
import astro.riseset.RiseSetCalculator
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.json.JsonHelper
import rs.lib.mp.pixi.Point3
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDownloadTask
import rs.lib.mp.task.Task2
import water.WaterLayer
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

class OceanLifePart : LandscapePart {
    val water: WaterLayer
    /**
     * Set only when the preload task finishes successfully, so doAfterAttach and doDispose both
     * check isInitialized before using it.
     */
    lateinit var spriteTree: SpriteTree
    /**
     * Wall-clock millis of the last change event or attach fill; onUpdate compares it with now to
     * detect a gap of more than ten minutes.
     */
    private var lastSimulationTime = 0L
    /**
     * Stays 1 until doAfterAttach computes it; getSpawnDelay divides by it, and a value of 1
     * leaves a preset's delay unchanged.
     */
    private var spawnFactor = 1f
    /**
     * Next due time in millis for each vessel and animal id. spawnDueAnimals reads it through
     * checkNotNull, so doAfterAttach must seed every id before it subscribes to the ticker.
     */
    private val nextSpawnTimes = HashMap<String, Long>()

    constructor(water: WaterLayer) : super("life") {
        this.water = water
        // The preload task is given two seconds.
        preloadTaskTimeoutMs = 2000L
    }

    /**
     * Dolphins come twice as often while the sine of the sun's hour angle is between 0 and 0.25.
     */
    private fun getAnimalFrequency(id: String, info: AnimalActor.Companion.AnimalInfo): Float {
        // The delay is in seconds; callers multiply it by 1000 to get millis.
        var frequency = info.delay
        // The hour angle is in degrees and is converted to radians before sin is applied.
        val ha = sin(view.context.astroModel.sunMoonState.astro.hourAngle * 0.017453292f)

        if (ha >= 0.0 && ha < 0.25 && id == "Dolphin") {
            frequency *= 0.5f
        }
        return frequency
    }

    private fun getVesselFrequency(id: String, info: VesselBase.Companion.VesselInfo): Float {
        var frequency = info.delay
        if (VesselPresets.isSailingVessel(id)) {
            frequency = Duck.adjustFrequency(view.context, frequency)
        }

        // The same degrees-to-radians sine; while it is negative, sailing vessels and speedboats
        // get four times the delay, so a 60 s delay becomes 240 s.
        val sunsetFactor = sin(view.context.astroModel.sunMoonState.astro.hourAngle * 0.017453292f)
        if (sunsetFactor < 0 && (VesselPresets.isSailingVessel(id) || VesselPresets.isSpeedboat(id))) {
            frequency *= 4
        }
        return frequency
    }

    /**
     * Runs on each landscape change signal. While playing, a gap of more than 600000 ms since the
     * previous stamp marks the scene as stale: every child is dropped, including a Titanic pair,
     * and spawnDueVessels refills it as of now. While not playing, only the stamp is refreshed.
     */
    private fun onUpdate(event: Any?) {
        if (view.landscape.isPlay) {
            val nowTime = nowMillis()
            val delta = nowTime - lastSimulationTime
            if (delta > 600000) {
                container.removeChildren()
                spawnDueVessels(nowTime)
            }
            lastSimulationTime = nowTime
        }
        else {
            lastSimulationTime = nowMillis()
        }

    }

    /**
     * Spawns the Iceberg and the Titanic in the night from weekday 1 to weekday 2, at most once in two days.
     */
    private fun checkTitanicSchedule() {
        val info = checkNotNull(context.location.info)
        val location = landscape.info
        val json = location.customJson
        // The last spawn stamp is kept in the landscape's custom JSON; within 172800000 ms (two
        // days) of that stamp, nothing more is checked.
        var lastTime = JsonHelper.getLongOr(json, "titanicTimestamp", 0L)
        val timeZone = info.timeZone
        val now = DateTimeUtil.nowAtOffset(timeZone)
        if (lastTime > 0 && now - lastTime < 172800000L) return
        // The new stamp goes into a mutable copy, which is written back to the landscape only when
        // a spawn happens on a live context.
        val writableJson = JsonHelper.toMutableMap(json)
        JsonHelper.putLong(writableJson, "titanicTimestamp", now)
        val startOfDay = DateTimeUtil.getStartOfDay(now)
        val startOfDayUtc = DateTimeUtil.toUtc(startOfDay, timeZone)
        val dayOfWeek = DateTimeUtil.getDayOfWeek(startOfDay)
        // On day 2 of the week, the pair spawns if local time is still before that day's sunrise,
        // counted from the start of the day.
        if (dayOfWeek == 2) {
            // still before today's sunrise
            val isOnSchedule = now < startOfDay + RiseSetCalculator(info.earthPosition, startOfDayUtc, timeZone.toDouble(), "sunRiseSet").riseMillis
            if (isOnSchedule) {
                if (context.isLive) {
                    spawnIcebergAndTitanic(true)
                    location.customJson = JsonObject(writableJson)
                    location.apply()
                }
                return
            }
        }
        // Days ahead to the next day numbered 1, today included: day 1 gives 0, day 2 gives 6 and
        // day 5 gives 3. Now can only pass that day's sunset plus 1800000 ms (thirty minutes) when
        // that day is today.
        val offset = (8 - dayOfWeek) % 7 * DateTimeUtil.MILLISECONDS_PER_DAY
        val tuesday = startOfDay + offset
        val tuesdayUtc = DateTimeUtil.toUtc(tuesday, timeZone)
        val sunset = RiseSetCalculator(info.earthPosition, tuesdayUtc, timeZone.toDouble(), "sunRiseSet").setMillis
        val isOnSchedule = now > tuesday + sunset + 1800000L
        if (isOnSchedule) {
            if (context.isLive) {
                spawnIcebergAndTitanic(true)
                location.customJson = JsonObject(writableJson)
                location.apply()
            }
        }
    }

    /**
     * Places the ContainerShip3 preset at depth z, 89% of the way across the stage, converted into
     * container coordinates and facing direction 1. Warp runs only after the ship is in the
     * container.
     */
    private fun spawnContainerShip(z: Float, warp: Boolean) {
        val container = container
        val info = vesselInfos["ContainerShip3"] as VesselBase.Companion.VesselInfo
        val actor = SmallCreature(this, "ContainerShip3", info)
        actor.direction = 1
        actor.worldZ = z
        val w = context.stage.width
        val p = Point3(w * 0.89f, 0f)
        val local = container.globalToLocal(p, p)
        actor.setScreenX(local.x)
        container.addChild(actor)
        if (warp) {
            actor.warp()
        }
    }

    /**
     * Spawns an animal; a dolphin is followed by two more shortly after.
     */
    private fun spawnAnimal(id: String, info: AnimalActor.Companion.AnimalInfo) {
        // Wind suppresses jumps: above 13 there are no dolphins, and above 16 there are no whale
        // tails. Other animals ignore wind. A skipped spawn still gets a new due time from
        // spawnDueAnimals.
        val wind = context.weather.wind
        if (wind.speed.getValue() > 13 && id == "Dolphin") return
        if (wind.speed.getValue() > 16 && id == "WhaleTail") return

        val actor = AnimalActor(this, id, info)
        actor.alignToStage()
        container.addChild(actor)
        actor.startJump()

        if (id == "Dolphin") {
            // The leader's position and direction are captured now, so both followers jump from
            // the same spot.
            val screenX = actor.getScreenX()
            val worldZ = actor.worldZ
            val direction = actor.direction

            var time = 0L
            for (i in 0 until 2) {
                // The gaps add up: each follower comes 400 to 1399 ms after the previous jump, so
                // the second lands 800 to 2798 ms after the leader.
                time += Random.nextLong(1000L) + 400L
                landscape.context.getThreadController().postDelayed({
                    // The callback can run after disposal or detachment, so it checks both before
                    // touching the container; when the parent is missing, the problem is reported
                    // and the follower is dropped.
                    if (isDisposed) return@postDelayed Unit
                    if (parent == null) {
                        CrashReporter.setBoolean("isAttached", isAttached)
                        CrashReporter.recordException(IllegalStateException("parent is null"))
                        return@postDelayed Unit
                    }
                    val actor = AnimalActor(this, id, info)
                    actor.direction = direction
                    actor.setPosition(screenX, worldZ, 0.2f)
                    this.container.addChild(actor)
                    actor.startJump()
                }, time)
            }

        }
    }

    /**
     * Works like spawnContainerShip, but with the Yacht4 preset as a Duck, placed 39% of the way
     * across the stage and facing direction 2.
     */
    private fun spawnYacht(z: Float, warp: Boolean) {
        val container = container
        val info = vesselInfos["Yacht4"] as VesselBase.Companion.VesselInfo
        val yacht = Duck(this, "Yacht4", info)
        yacht.direction = 2
        yacht.worldZ = z
        val w = context.stage.width
        val p = Point3(w * 0.39f, 0f)
        val local = container.globalToLocal(p, p)
        yacht.setScreenX(local.x)
        container.addChild(yacht)
        if (warp) {
            yacht.warp()
        }
    }

    fun onVesselAdded(vessel: VesselBase) {
    }

    private fun spawnVessel(id: String, info: VesselBase.Companion.VesselInfo, spawnMode: VesselBase.Companion.SpawnMode, fromTimestamp: Long, isFirstSpawn: Boolean = true, isAdding: Boolean = true): VesselBase? {
        // Special ids return null here unless the caller passes isFirstSpawn false. No due time is
        // written for them in that case, so their entry keeps its old value.
        if (isFirstSpawn && isSpecialVessel(id)) return null

        val vessel: VesselBase
        // The id picks the actor class, and the checks run in this order. Ids matching none of
        // them, such as the cargo presets, the boats and Iceberg, become SmallCreature.
        if (id == "Titanic") {
            vessel = Iceberg(this, id, info)
        } else if (id == "YellowSubmarine") {
            vessel = SinkingVessel(this, id, info)
        } else if (isSpeedboat(id)) {
            // Each speedboat draws a speed of 300 ±20%, that is 240 to 360, and writes it into the
            // preset shared by every spawn of that id.
            info.speed = 300f * (1 + (Random.nextFloat() - 0.5f) * 0.4f)
            vessel = Waterbird(this, id, info)
        } else if (isSailingVessel(id)) {
            vessel = Duck(this, id, info)
        } else if (isWarShip(id)) {
            vessel = WarShip(this, id, info)
        } else {
            vessel = SmallCreature(this, id, info)
        }
        vessel.setSpawnMode(spawnMode)
        container.addChild(vessel)
        // With isAdding false, the caller does its own warp and no next due time is scheduled.
        if (isAdding) {
            vessel.warp()
            val atLeast = vessel.liveTime
            // Scales the delay by a factor between 0.75 and 1.25.
            var dispersant = 1 + 0.25f * (Random.nextFloat() - 0.5f) * 2
            if (spawnMode == VesselBase.Companion.SpawnMode.OFFSCREEN_DELAYED || spawnMode == VesselBase.Companion.SpawnMode.OFFSCREEN_LANDSCAPE || spawnMode == VesselBase.Companion.SpawnMode.OFFSCREEN_INSTANT) {
                // Offscreen spawns enter from outside, so the next one waits the full live time
                // plus the spawn delay, counted from fromTimestamp.
                val delay = atLeast + getSpawnDelay(getVesselFrequency(id, info), atLeast)
                nextSpawnTimes[id] = fromTimestamp + (delay * 1000 * dispersant).toLong()
            } else {
                // only the part of the live time that is still ahead counts
                val enterOffset = atLeast * (1 - vessel.progress)
                // Example: a live time of 100 s at progress 0.4 adds 60 s to the spawn delay
                // before scaling. The base here is the wall clock, not fromTimestamp.
                val delay = getSpawnDelay(getVesselFrequency(id, info), atLeast) + enterOffset
                nextSpawnTimes[id] = nowMillis() + (delay * 1000 * dispersant).toLong()
            }
        }
        return vessel
    }

    override fun doLayout() {
        // The water seen from its horizon down to the view's bottom, in the landscape's pixels.
        val horizon = view.getHorizonGlobalY()
        view.projector.setViewport(0f, horizon, landscape.viewWidth().toFloat(), landscape.viewHeight() - horizon)
        view.projector.horizon = horizon
    }

    override fun doAfterAttach() {
        // With tracking enabled, doAfterAttach does no spawning and no subscribing.
        if (Config.trackingEnabled) return
        if (!::spriteTree.isInitialized) {
            CrashReporter.recordException(IllegalStateException("spriteTree is not initialized, see the log and remove this error if spriteTree load failed"))
            return
        }
        // The vessels placed below go through the projector, which attach() lays out only after this.
        doLayout()
        // Initialize next spawn times
        vesselInfos.entries.forEach {
            val (id, _) = it
            nextSpawnTimes[id] = 0L
        }
        animalInfos.entries.forEach {
            val (id, _) = it
            nextSpawnTimes[id] = 0L
        }
        // Calculate spawn factor
        var sum = 0f
        for (item in vesselInfos.entries) {
            val (id, info) = item
            if (isSpecialVessel(id)) continue
            val size = VesselBase.estimateLiveTime(view, info)
            sum += size / (size + getVesselFrequency(id, info))
        }
        // Through getSpawnDelay, each vessel's landscape probability L/(L+D') equals
        // spawnFactor·L/(L+D), so these probabilities sum to about 0.319·7 ≈ 2.23 before the clamp
        // at 1. For example, a sum of 4.466 gives a spawnFactor of 0.5, which lengthens every
        // delay.
        spawnFactor = (0.319f) / (sum / 7)
        var time = nowMillis()
        // The scene is filled as of now: the landscape's first play after this attach is no
        // return after ten minutes without simulation (onUpdate would clear it, the Titanic too).
        lastSimulationTime = time
        spawnDueVessels(time)
        checkTitanicSchedule()
        if (landscape.info.openCounter <= 2) {
            // the landscape was opened at most twice
            spawnYacht(800f, true)
        }
        // Each animal starts at a uniformly random point within one delay from now, e.g. 0 to 120
        // s for a 120 s delay.
        for (entry in animalInfos.entries) {
            val (id, _) = entry
            val delay = getAnimalFrequency(id, entry.value)
            nextSpawnTimes[id] = time + (delay * 1000 * Random.nextFloat()).toLong()
        }
        // Both subscriptions come last, after every id has a due time; doDetach removes them.
        context.ticker.onTick.subscribe(::spawnDueAnimals)

        view.landscape.changed.subscribe(::onUpdate)
    }

    override fun doCreatePreloadTask(): Task2 {
        // The yo.appdataServerUrl setting points the appdata files at another host.
        val serverBasePath = (System.getProperty("yo.appdataServerUrl") ?: "http://appdata.landscapes.example") + "/landscape/ocean"
        val localBasePath = "appdata/landscape/ocean"
        // Records usage of the sprite resource with a span of 604800000 ms (seven days).
        YoModel.appdataRepo.markFileUsage(
            AppdataServer.buildRelativePathForLandscapeResource("ocean/sprites"),
            604800000L
        )
        val task = SpriteTreeDownloadTask(renderer, "sprites", 0, serverBasePath, localBasePath)
        task.progress = 2
        task.state = 12
        // Starting the task registers it with the landscape.
        task.onStartSignal.add { landscape.addTask(task) }
        // A signal's listener, not the one-shot finish callback: a load started anew runs the task again.
        task.onFinishSignal.addFunction {
            if (task.isSuccess) {
                // A failed load leaves spriteTree unset, and doAfterAttach then reports the
                // problem instead of spawning.
                spriteTree = task.spriteTree
            }
        }
        return task
    }

    override fun doDetach() {
        // Drops every actor; the due times stay in nextSpawnTimes until the next attach reseeds
        // them.
        context.ticker.onTick.unsubscribe(::spawnDueAnimals)
        view.landscape.changed.unsubscribe(::onUpdate)
        container.removeChildren()
    }

    override fun doDispose() {
        // spriteTree stays unset when the preload never succeeded.
        if (::spriteTree.isInitialized) {
            spriteTree.dispose()
        }
    }

    override fun doSpecialEvent(name: String): Boolean {
        // Returns false for names it does not handle; the titanic event spawns the pair unwarped
        // at zRange 750.
        when (name) {
            "titanic" -> spawnIcebergAndTitanic(false)
            "yellowSubmarine" -> spawnYellowSubmarine()
            else -> return false
        }
        return true
    }

    fun onTrackStart(trackId: String) {
        // Only the day track places the yacht at depth 500 and the container ship at depth 2000,
        // both unwarped.
        if (trackId == "day") {
            spawnYacht(500f, false)
            spawnContainerShip(2000f, false)
        }
    }

    /**
     * Spawns vessels across the landscape at random, or schedules their next spawn.
     * Returns the number of spawned vessels.
     */
    fun spawnDueVessels(time: Long): Int {
        var spawnedVesselCount = 0
        for (item in vesselInfos.entries) {
            val (id, info) = item
            if (isSpecialVessel(id)) continue
            // The probability for each id is L/(L+D), with L the estimated live time and D the
            // factor-scaled delay; L 100 s and D 300 s give 0.25.
            val size = VesselBase.estimateLiveTime(view, info)
            val nextVesselDelay = getSpawnDelay(getVesselFrequency(id, info), size)
            var spawnProbability = min(size / (size + nextVesselDelay), 1f)
            val random = Random.nextFloat()
            if (spawnProbability > 1) {
                val n: Int = spawnProbability.roundToInt()
                for (i in 0 until n) {
                    spawnVessel(id, info, VesselBase.Companion.SpawnMode.LANDSCAPE, time)
                    spawnedVesselCount++
                }
            }
            else if (Random.nextFloat() < spawnProbability) {
                spawnVessel(id, info, VesselBase.Companion.SpawnMode.LANDSCAPE, time)
                spawnedVesselCount++
            }
            else {
                // A vessel not spawned now gets its first due time at a random point within one
                // delay.
                nextSpawnTimes[id] = time + (nextVesselDelay * 1000 * random).toLong()
            }
        }
        return spawnedVesselCount
    }

    fun spawnStartupVessels() {
        // Places the same yacht and container ship as the day track in onTrackStart, then plays
        // the dolphin intro.
        spawnYacht(500f, false)
        spawnContainerShip(2000f, false)
        spawnDolphinIntro()
    }

    fun spawnDolphinIntro() {
        val dolphinInfo = animalInfos["Dolphin"] as AnimalActor.Companion.AnimalInfo
        val actor = AnimalActor(this, "Dolphin", dolphinInfo)
        val w = context.stage.width
        val p = Point3(w * 0.7f, 0f)
        actor.direction = 1
        actor.worldZ = 50f
        actor.setScreenX(container.globalToLocal(p, p).x)
        actor.zOffset = 1.5f
        container.addChild(actor)
        actor.isPlaySimulation = true
        val script = AnimalActor.AnimalJumpTween(actor)
        actor.runScript(script)
        // advance the jump script and the water together for 40 ticks
        water.overrideTime = nowMillis()
        repeat(40) {
            script.tick(10)
            water.overrideTime += 10
            water.render(renderer, renderer.projectionMatrix)
        }
    }

    /**
     * Spawns the Iceberg together with the Titanic.
     */
    fun spawnIcebergAndTitanic(warp: Boolean) {
        val icebergInfo = checkNotNull(vesselInfos["Iceberg"])
        val titanicInfo = checkNotNull(vesselInfos["Titanic"])
        // These writes change the shared presets, so they also hold for later spawns of these ids.
        // Warp puts both at zRange 1800 and no warp at 750, with the Iceberg 0.1 further and the
        // Titanic at twice its speed.
        if (warp) {
            icebergInfo.zRange = Vector2(1800.1f, 1800.1f)
            icebergInfo.speed = 300f
            titanicInfo.zRange = Vector2(1800f, 1800f)
            titanicInfo.speed = 600f
        } else {
            icebergInfo.zRange = Vector2(750.1f, 750.1f)
            icebergInfo.speed = 300f
            titanicInfo.zRange = Vector2(750f, 750f)
            titanicInfo.speed = 600f
        }
        val spawnMode = VesselBase.Companion.SpawnMode.OFFSCREEN_INSTANT
        // isFirstSpawn false gets past the special-vessel check, and isAdding false skips
        // spawnVessel's warp and scheduling. As a result, the warps below run only after direction
        // and randomization are set.
        val iceberg = checkNotNull(spawnVessel("Iceberg", icebergInfo, spawnMode, context.ticker.lastTickTime, isFirstSpawn = false, isAdding = false))
        val titanic = checkNotNull(spawnVessel("Titanic", titanicInfo, spawnMode, context.ticker.lastTickTime, isFirstSpawn = false, isAdding = false)) as Iceberg
        // The Iceberg faces opposite to the Titanic and is linked to it before either is warped.
        iceberg.direction = DirectionMath.opposite(titanic.direction)
        iceberg.setSpawnMode(spawnMode)
        titanic.iceberg = iceberg as Light
        iceberg.setRandomized(false)
        titanic.setRandomized(false)
        iceberg.warp()
        titanic.warp()
    }

    /**
     * Spawn Yellow Submarine with warp mode.
     */
    fun spawnYellowSubmarine() {
        val info = checkNotNull(vesselInfos["YellowSubmarine"])
        // isAdding true makes spawnVessel warp the submarine and schedule its next due time.
        spawnVessel("YellowSubmarine", info, VesselBase.Companion.SpawnMode.OFFSCREEN_INSTANT, context.ticker.lastTickTime, isFirstSpawn = false, isAdding = true)
    }

    /**
     * Spawns the vessels and animals that are due.
     */
    fun spawnDueAnimals(event: Event?) {
        // A user's drag pans the water (LandscapeView.panBy tells no one), so its horizon is read each tick.
        doLayout()
        val ticker = context.ticker
        for (entry in vesselInfos.entries) {
            val (id, info) = entry
            // An id is due once the tick time reaches its entry. Special vessel ids reach
            // spawnVessel here as well and come back null with the entry unchanged.
            if (ticker.lastTickTime < checkNotNull(nextSpawnTimes[id])) continue
            spawnVessel(id, info, VesselBase.Companion.SpawnMode.OFFSCREEN_INSTANT, ticker.lastTickTime)
        }
        for (entry in animalInfos.entries) {
            val (id, info) = entry
            if (ticker.lastTickTime < checkNotNull(nextSpawnTimes[id])) continue
            spawnAnimal(id, info)
            val delay = getAnimalFrequency(id, info)
            // A jitter of 0.75 to 1.25: a 120 s delay schedules the next spawn 90 to 150 s ahead.
            // This happens even when wind made spawnAnimal skip the spawn.
            val jitter = 1 + 0.25f * (Random.nextFloat() - 0.5f) * 2
            nextSpawnTimes[id] = ticker.lastTickTime + (delay * 1000 * jitter).toLong()
        }
    }

    /**
     * Computes (D + L − L·f)/f, so f = 1 returns D unchanged, while D 60, L 100 and f 0.5 give
     * 220.
     */
    private fun getSpawnDelay(delay: Float, vesselLiveTime: Float): Float = (delay + vesselLiveTime - vesselLiveTime * spawnFactor) / spawnFactor

    fun clear() {
        // Drops every actor without touching the due times.
        container.removeChildren()
    }

    /**
     * Presets shared by every instance: spawns read them, and some paths overwrite their speed or
     * zRange.
     */
    companion object VesselPresets {
        private val animalInfos = hashMapOf(
            Pair("Dolphin", AnimalActor.Companion.AnimalInfo(120f, Vector2(50f, 300f), 6, 0.75f, 1f, 1.8f, Vector2(0.5f, 1.6f), 0.6f, 1f)),
            Pair("KillerWhale", AnimalActor.Companion.AnimalInfo(360f, Vector2(50f, 300f), 8, 0.8f, 1f, 1.8f, Vector2(0.3f, 1.2f), 0.5f, 1.75f)),
            Pair("WhaleTail", AnimalActor.Companion.AnimalInfo(720f, Vector2(50f, 300f), 8, 2f, 0f, 0.5f, Vector2(0.7f, 1f), 1f, 0.5f)),
            Pair("WhaleProfile", AnimalActor.Companion.AnimalInfo(960f, Vector2(50f, 300f), 20, 2.5f, -0.5f, -1.5f, Vector2(0.8f, 1.1f), 1f, -2.6f)),
        )
        private val vesselInfos = hashMapOf(
            Pair("Speedboat1", SpeedboatInfo(9, -0.1f)),
            Pair("Speedboat2", FastBoatInfo(15, -0.1f)),
            Pair("Speedboat3", FastBoatInfo(12, -0.1f)),
            Pair("Speedboat4", SpeedboatInfo(8, -0.1f)),
            Pair("Speedboat5", FastBoatInfo(12, -0.03f)),
            Pair("Speedboat6", FastBoatInfo(14, -0.2f)),
            Pair("Speedboat7", SpeedboatInfo(9, -0.1f)),
            Pair("Speedboat8", FastBoatInfo(15, -0.15f)),
            Pair("Speedboat9", SpeedboatInfo(9, -0.15f)),
            Pair("Yacht1", YachtInfo(14, -0.02f)),
            Pair("Yacht2", YachtInfo(15, -0.05f)),
            Pair("Yacht3", YachtInfo(10, -0.06f)),
            Pair("Yacht4", YachtInfo(15, -0.05f)),
            Pair("Yacht5", YachtInfo(14, -0.09f)),
            Pair("Yacht6", YachtInfo(14, 0f)),
            Pair("Yacht7", YachtInfo(14, -0.02f)),
            Pair("SailingShip1", YachtInfo(38, -0.05f)),
            Pair("SailingShip2", YachtInfo(35, -0.05f)),
            Pair("PirateShip1", VesselBase.Companion.VesselInfo(10200f, 24f, Vector2(400f, 1000f), 0f, 35, 0, -0.05f)),
            Pair("Boat1", BoatInfo(240f, 60f, 18, -0.05f)),
            Pair("Boat2", BoatInfo(240f, 62f, 19, -0.05f)),
            Pair("Boat3", BoatInfo(240f, 64f, 20, -0.05f)),
            Pair("Tugboat1", BoatInfo(240f, 64f, 23, -0.0f)),
            Pair("YellowSubmarine", VesselBase.Companion.VesselInfo(0f, 150f, Vector2(200f, 200f), 0f, 16, 50, -0.2f)),
            Pair("Carrier1", CargoShipInfo(360f, 100f, 100, -0.03f)),
            Pair("Carrier2", CargoShipInfo(360f, 100f, 100, -0.01f)),
            Pair("Carrier3", CargoShipInfo(360f, 100f, 100, -0.02f)),
            Pair("Carrier4", CargoShipInfo(360f, 100f, 100, -0.15f)),
            Pair("Carrier5", CargoShipInfo(360f, -100f, 100, -0.13f)),
            Pair("Carrier6", CargoShipInfo(360f, 100f, 100, -0.14f)),
            Pair("Carrier7", CargoShipInfo(360f, 100f, 100, -0.02f)),
            Pair("Carrier8", CargoShipInfo(360f, 100f, 100, -0.06f)),
            Pair("ContainerShip1", CargoShipInfo(360f, 100f, 100)),
            Pair("ContainerShip2", CargoShipInfo(360f, 100f, 85)),
            Pair("ContainerShip3", CargoShipInfo(360f, 100f, 80, -0.01f)),
            Pair("MotorVessel", CargoShipInfo(360f, 100f, 100)),
            Pair("Titanic", VesselBase.Companion.VesselInfo(15f * 60, 12f * 60, Vector2(750f, 750f), 0f, 150, 10000, -0.18f)),
            Pair("Iceberg", VesselBase.Companion.VesselInfo(15f * 60, 6f * 60, Vector2(750.1f, 750.1f), 0f, 50, 10000, 0f)),
            Pair("Ferry1", CargoShipInfo(360f, 100f, 75, -0.06f)),
            Pair("Ferry2", CargoShipInfo(360f, 100f, 85, -0.12f)),
            Pair("WarShip1", WarShipInfo(45, 450f, -0.16f)),
            Pair("WarShip2", WarShipInfo(55, 350f, -0.16f)),
            Pair("WarShip3", WarShipInfo(65, 300f, -0.16f)),
            Pair("WarShip4", WarShipInfo(85, 250f, -0.16f)),
            Pair("Submarine1", WarShipInfo(85, 300f, -0.2f)),
        )

        /**
         * Special ids are left out of the spawn factor and the landscape fill, and they need
         * isFirstSpawn false to spawn.
         */
        private fun isSpecialVessel(id: String): Boolean =
                id == "Titanic" || id == "Iceberg" || id == "YellowSubmarine" || isWarShip(id)

        /**
         * Case-insensitive prefix checks, so PirateShip1 counts as sailing.
         */
        private fun isSailingVessel(id: String): Boolean =
                id.startsWith("Yacht", true)
                || id.startsWith("Sailing", true)
                || id.startsWith("Pirate", true)


        private fun isWarShip(id: String): Boolean =
            id.startsWith("WarShip", true) || id == "Submarine1"

        private fun isSpeedboat(id: String): Boolean =
            id.startsWith("Speedboat", true)

        /**
         * Each preset class fixes every constructor argument except count and offset, and, for
         * boats and cargo ships, the first two values.
         */
        class SpeedboatInfo(count: Int, offset: Float) :
                VesselBase.Companion.VesselInfo(60f, 300f, Vector2(150f, 500f), -0.5f, count, 0, offset)
        class FastBoatInfo(count: Int, offset: Float) :
                VesselBase.Companion.VesselInfo(60f, 150f, Vector2(300f, 500f), -0.5f, count, 0, offset)
        class YachtInfo(count: Int, offset: Float) :
                VesselBase.Companion.VesselInfo(6f * 60, 24f, Vector2(400f, 1000f), 0f, count, 0, offset)
        class BoatInfo(i: Float, j: Float, count: Int, offset: Float) :
                VesselBase.Companion.VesselInfo(i, j, Vector2(400f, 1000f), 0f, count, 50, offset)
        class CargoShipInfo(i: Float, j: Float, count: Int, offset: Float = 0f) :
                VesselBase.Companion.VesselInfo(i, j, Vector2(1500f, 4400f), -0.6f, count, 10000, offset)
        class WarShipInfo(count: Int, i: Float, offset: Float) : VesselBase.Companion.VesselInfo(0f, i, Vector2(400f, 750f), 0f, count, 99, offset)
    }

}
