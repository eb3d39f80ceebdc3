/*
 * Populates a landscape part with animated animals of two roles, each backed by a texture atlas
 * load task and a movie clip source built from that atlas. Init creates both atlas tasks, then
 * either the preload task or a walk timer started on attach calls loadSource, which waits for the
 * atlas and caches the source in horseSources. A ready callback copies a loaded source into
 * sourceMovies, which is the only array that spawning reads. The idle timer drives repeated
 * spawns, and updateSpawnTimer decides whether it runs from play state, season, loaded sources and
 * child count.
 */
package evtalor

import app.core2.CrashReporter
import app.core2.Config
import app.core2.logError
import app.time.DelayTimer
import random.RandomUtils
import platform.Platform
import random.RandomSource
import animal.AnimalSourceFactory
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.MovieClipVectorSource
import rs.lib.mp.gl.display.MovieClipVectorSource.MovieClipVectorSourceListener
import rs.lib.mp.pixi.DensityBuckets
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.ActionTask
import rs.lib.mp.task.Task2
import yo.lib.mp.gl.landscape.core.LandscapePart
import landscape.LandscapeContextDelta

open class EvtaLorPart(path: String?, parentId: String? = null) : LandscapePart(path, parentId) {

    init {
        distance = 1000f
    }

    /**
     * Lateinit, so it must be assigned before attach; createHorsePart and updateSpawnTimer index
     * it directly.
     */
    lateinit var areas: ArrayList<HorseArea>
    /**
     * Counts role 1 spawns, while secondHorseCount counts role 0 spawns; neither is ever reset
     * here.
     */
    private var firstHorseCount: Int = 0
    private var secondHorseCount: Int = 0
    /**
     * Counts deliveries from both loadSource calls in doCreatePreloadTask; rolesLoadedTask
     * finishes on the second one, even if a source is null.
     */
    private var loadedRoleCount: Int = 0
    private lateinit var rolesLoadedTask: ActionTask
    /**
     * Both arrays are indexed by role: 0 uses the horse atlas and 1 uses the cow atlas.
     */
    private lateinit var horseAtlasTasks: Array<TextureAtlasLoadTask?>
    private lateinit var horseSources: Array<MovieClipVectorSource?>
    var scale = 1f
    /**
     * Only these sources are used for spawning; doAttach copies them from horseSources, and
     * sourceReadyCallback fills them later.
     */
    private val sourceMovies = arrayOfNulls<MovieClipVectorSource>(2)
    /**
     * -1 means no load is pending; doAttach sets a role and sourceReadyCallback clears it once
     * that source is stored.
     */
    private var roleToPreload = -1
    private val walkTimer = DelayTimer(1_000, 1)
    private val idleTimer = DelayTimer(1_000, 1)

    override fun doInit() {
        createAtlasTasks()
    }

    override fun doAttach() {
        var role = if (RandomSource.nextFloat() < 0.5f) 0 else 1
        sourceMovies[0] = getSource(0)
        sourceMovies[1] = getSource(1)

        // When role 0 has no source, the randomly picked role is loaded on the walk tick; if that
        // role is already built, loadSource calls back at once.
        if (sourceMovies[0] == null) {
            if (role == -1) {
                CrashReporter.report(IllegalStateException("role is -1"))
            }
                roleToPreload = role
                walkTimer.changeEvent.add(walkTickListener)
                walkTimer.start()
        }
        if (isNotWinter() && hasSources() && !Config.trackingEnabled) {
            spawnInitialHorses()
        }
        // The listener is added before updateSpawnTimer may start the timer, and doDetach removes
        // it.
        idleTimer.changeEvent.add(idleTickListener)
        updateSpawnTimer()
    }

    override fun doDetach() {
        removeHorses()
        walkTimer.changeEvent.remove(walkTickListener)
        walkTimer.stop()
        idleTimer.changeEvent.remove(idleTickListener)
        idleTimer.stop()
    }

    override fun doDispose() {
        // Each task is cancelled if unfinished, and its atlas is disposed only when loading
        // succeeded; the sources built from the atlases are disposed separately.
        val horseTask = horseAtlasTasks[0]
        if (horseTask != null) {
            if (!horseTask.isFinished) {
                horseTask.cancel()
            }
            if (horseTask.isSuccess) {
                horseTask.textureAtlas.dispose()
            }
        }
        val cowTask = horseAtlasTasks[1]
        if (cowTask != null) {
            if (!cowTask.isFinished) {
                cowTask.cancel()
            }
            if (cowTask.isSuccess) {
                cowTask.textureAtlas.dispose()
            }
        }
        horseSources[0]?.dispose()
        horseSources[1]?.dispose()
    }

    override fun doPlay(play: Boolean) {
        // Pausing stops the idle timer; resuming recomputes its delay and running state.
        idleTimer.setRunning(play)
        if (play) {
            updateSpawnTimer()
        }
    }

    private fun spawnHorse() {
        val part = createHorsePart()
        part.startWalking()
    }

    private fun updateSpawnTimer() {
        // && binds tighter than ||, so the limit is 1 when role 0 is unloaded or there is one area
        // with a nonzero width. For example, two areas with role 0 loaded give 2.
        val horseCountLimit = if (sourceMovies[0] == null || areas.size == 1 && areas[0].minX != areas[0].maxX) 1 else 2
        val isShouldWork = isPlay && hasSources() && isNotWinter() && children.size < horseCountLimit
        // Returns when the timer is already in the wanted state, so a running timer keeps its
        // current delay.
        if (isShouldWork == idleTimer.isRunning) return
        if (!isShouldWork) {
            idleTimer.stop()
            return
        }
        var delay = 1_000L // delay for the first (one) horse
        // Once a child exists, the next spawn waits 10 to 60 s; for example, 25.3 becomes 25300
        // ms.
        if (children.size > 0) delay = (RandomUtils.randomFloat(10f, 60f) * 1_000).toLong()
        if (Config.trackingEnabled) return
        idleTimer.setDelay(delay)
        // Cancelling before start makes the new delay apply from now.
        idleTimer.cancel()
        idleTimer.start()
    }


    override fun doCreatePreloadTask(): Task2? {
        // Returns null unless tracking or sound is enabled; otherwise both roles are loaded and
        // the task completes after both callbacks.
        if (!Config.trackingEnabled && !Config.soundEnabled) {
            return null
        }
        rolesLoadedTask = ActionTask()
        loadSource(0, roleReadyCallback)
        loadSource(1, roleReadyCallback)
        return rolesLoadedTask
    }

    private fun createHorsePart(): HorsePart {
        val lastHorsePart = if (children.size != 0) children[0] as HorsePart else null
        val areaIndex = RandomUtils.randomInt(0, areas.size-1)
        var area = areas[areaIndex]

        // With two or more areas, a new animal avoids the area of the first child by switching
        // between the first two areas.
        if (lastHorsePart != null && lastHorsePart.area === area && areas.size > 1) {
            area = if (areaIndex == 0) areas[1] else areas[0]
        }

        val hasFirst = sourceMovies[0] != null
        val hasSecond = sourceMovies[1] != null
        // After exactly one role 1 spawn, role 1 is picked again only when role 0 has no source.
        val canUseSecond = if (firstHorseCount != 1) hasSecond else false
        // role 0 is kept when its source is there, unless role 1 is picked at random
        var role = if (hasFirst) 0 else 1

        // With role 0 loaded and role 1 allowed, a draw of 0.3 gives role 1, while 0.7 gives role
        // 0 and increments secondHorseCount.
        if (hasFirst && (!(RandomSource.nextFloat() < 0.5f) || !canUseSecond)) {
            secondHorseCount++
        } else {
            firstHorseCount++
            role = 1
        }

        val horsePart = addHorsePart(role, area)
        add(horsePart)
        var labelColor = 0xffffff
        if (role == 0) {
            horsePart.label = "Millie"
            if (secondHorseCount == 2) {
                horsePart.label = "Franky"
                labelColor = 0xe5e4e4
            }
            // The weekend check comes later, so its label and color override this 5% variant.
            if (RandomSource.nextFloat() < 0.05f) {
                horsePart.label = "Oilly"
                labelColor = 0x555555
            }
            if (context.day.isWeekend) {
                horsePart.label = "Billy"
                labelColor = 0xBF9260
                if (secondHorseCount == 2) {
                    horsePart.label = "Washy"
                    labelColor = 0xEDBE8A
                }
            }
        } else if (role == 1) {
            horsePart.label = "Marfa"
        }
        horsePart.setColor(labelColor)
        return horsePart
    }

    private fun isNotWinter() = context.seasonInfo.seasonId != "winter"

    private fun hasSources() = sourceMovies[0] != null || sourceMovies[1] != null

    private fun createAtlasTasks() {
        val dpi = Platform.getScreenDpi()
        // Screens of 240 dpi or more get priority 3 and others get -1, shared by both tasks.
        val atlasPriority = if (dpi >= 240) 3 else -1
        horseAtlasTasks = arrayOfNulls(2)
        horseSources = arrayOfNulls(2)
        var task = TextureAtlasLoadTask(renderer, "landscape/share/animal/horse", 2)
        task.priority = atlasPriority
        horseAtlasTasks[0] = task

        task = TextureAtlasLoadTask(renderer, "landscape/share/animal/cow", 2)
        task.priority = atlasPriority
        horseAtlasTasks[1] = task
    }

    override fun doSpecialEvent(eventVariant: String): Boolean {
        // Variant "q" spawns one animal that roams instead of walking; any other variant returns
        // false as unhandled.
        if ("q" == eventVariant) {
            spawnExtraHorse()
            return true
        }
        return false
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // Nothing reacts until a source exists; only full or season changes rerun totalUpdate.
        if (!hasSources()) {
            return
        }
        if (delta.all || delta.season) {
            totalUpdate()
        }
    }

    private fun totalUpdate() {
        // In winter every animal is removed, and updateSpawnTimer then stops the idle timer.
        if (!isNotWinter()) {
            removeHorses()
        }
        updateSpawnTimer()
    }

    private fun spawnInitialHorses() {
        val num = if (sourceMovies[0] != null) areas.size else 1

        // a single horse is spawned at start
        for (i in 0 until 1) {
            val part = createHorsePart()
            part.startWalking()
        }
    }

    private fun removeHorses() {
        if (!hasSources()) {
            return
        }
        // The loop ends only if dispose removes the part from children; each part's movies go back
        // to its role's source, matching acquire in addHorsePart.
        while (children.size != 0) {
            val horsePart = children[children.size - 1] as HorsePart
            val role = horsePart.actor.role
            val source = sourceMovies[role] ?: throw IllegalStateException("Required value was null.")
            source.release()
            horsePart.dispose()
        }
    }

    private fun spawnExtraHorse() {
        val horsePart = createHorsePart()
        horsePart.reset()
        horsePart.startRoaming()
    }

    fun addHorsePart(role: Int, area: HorseArea): HorsePart {
        if (!hasSources()) {
            throw IllegalStateException("EvtaLorPart.addHorsePart(), source missing, skipped")
        }
        val source = sourceMovies[role] ?: throw IllegalStateException("Required value was null.")

        val movies = source.acquire()

        // The name is based on the current child count, so a later spawn can reuse a name after
        // removals.
        val horsePart = HorsePart(this, area, role, movies, "horse${children.size+1}")

        horsePart.distance = distance
        // If resolutionScale(1) returned 1 and the texture resolution were 2, a scale of 1 would
        // become 0.5; a resolution of -1 leaves the scale unchanged.
        val scaleToDensity = if (movies[0].frames[0].texture.resolution != -1f) movies[0].frames[0].texture.resolution / DensityBuckets.resolutionScale(1) else 1f
        val actor = horsePart.actor

        horsePart.scale = scale / scaleToDensity
        actor.worldY = area.y * vectorScale
        // Marks the area as used after its y, scaled by vectorScale, has placed the actor.
        area.use()
        return horsePart
    }

    fun removeHorsePart(part: HorsePart) {
        part.dispose()
        // Removing a child can drop the count below the limit, so the timer is re-evaluated.
        updateSpawnTimer()
    }

    fun getSource(role: Int): MovieClipVectorSource? {
        return horseSources[role]
    }

    fun loadSource(role: Int, callback: MovieClipVectorSourceListener) {
        val source = horseSources[role]
        // An already built source is delivered synchronously through the listener.
        if (source != null) {
            callback.onSourceDisposed(this.horseSources[role])
            return
        }
        val task = horseAtlasTasks[role]
        // Returns without calling the callback.
        if (task == null) {
            return
        }
        if (task.isFinished) {
            loadSourceFromAtlas(role, task, callback)
            return
        }
        // The listener removes itself on the first finish and then requests the atlas; the task
        // starts only if it is not running, so callers for one role share a single load.
        val onFinish = object : EventListener<Event> {
            override fun onEvent(event: Event) {
                task.onFinishSignal.remove(this)
                loadSourceFromAtlas(role, task, callback)
            }
        }
        task.onFinishSignal.add(onFinish)
        if (!task.isRunning) {
            task.start()
        }
    }

    private fun loadSourceFromAtlas(role: Int, task: TextureAtlasLoadTask, callback: MovieClipVectorSourceListener) {
        // A null atlas reports a null source; otherwise the source is cached, so later loadSource
        // calls return at once.
        val atlasCallback = TextureAtlasLoadTask.AtlasCallback { atlas ->
            if (atlas == null) {
                callback.onSourceDisposed(null)
            } else {
                horseSources[role] = AnimalSourceFactory.createSource(role, atlas)
                callback.onSourceDisposed(horseSources[role])
            }
        }
        task.requestAtlas(atlasCallback)
    }

    private val roleReadyCallback = object : MovieClipVectorSourceListener {
        override fun onSourceDisposed(source: MovieClipVectorSource?) {
            loadedRoleCount++
            if (loadedRoleCount == 2) {
                rolesLoadedTask.done()
            }
        }
    }

    private val walkTickListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            // Ticks with no pending role log and do nothing.
            if (roleToPreload == -1) {
                logError("EvtaLorPart.tickIgnitePreload(), myRoleToPreload is -1, skipped")
                return
            }
            loadSource(roleToPreload, sourceReadyCallback)
        }
    }

    private val sourceReadyCallback = object : MovieClipVectorSourceListener {
        override fun onSourceDisposed(source: MovieClipVectorSource?) {
            // Results after detach or a failed load are ignored; in winter the source is stored
            // but the timer is left unchanged.
            if (!this@EvtaLorPart.isAttached) {
                return
            }
            if (source == null) {
                return
            }
            if (roleToPreload == -1) {
                logError("EvtaLorPart.onMovieClipVectorSourceReady(), myRoleToPreload = -1, skipped")
                return
            }
            sourceMovies[roleToPreload] = source
            roleToPreload = -1
            if (!isNotWinter()) {
                return
            }
            updateSpawnTimer()
        }
    }

    private val idleTickListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            // With tracking on, ticks spawn nothing; otherwise one animal is spawned and
            // updateSpawnTimer stops the timer once the limit is reached.
            if (Config.trackingEnabled) return
            spawnHorse()
            updateSpawnTimer()
        }
    }

}
