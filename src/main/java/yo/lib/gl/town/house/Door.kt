/*
 * Models a tappable house door inside a Room. attach finds the host clip and reflects the room
 * light, which picks the day or night door and back clips, makes them interactive and points the
 * SlidingDoor controllers at the door leaves. A tap or setOpened flips isOpened and moves the
 * controllers open or closed, and a tap also plays an open or close sound. While attached, room
 * light switches re-pick and recolor the clips. attach must run before setOpened, addActor or
 * spawnMan, and detach removes and disposes every actor added through addActor.
 */
package yo.lib.gl.town.house

import log.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureSprite
import yo.lib.gl.town.man.Man
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * Door
 */
open class Door @JvmOverloads constructor(room: Room, private val name: String = "door") : RoomChild(room) {
    @JvmField
    var closeSoundName: String? = null
    @JvmField
    var openSoundName: String? = null
    /**
     * Null until the first reflectRoomLight and again after detach; updateCurrentBack uses this to
     * decide whether tapBackListener must be detached first.
     */
    private var currentBackMc: DisplayObject? = null
    /**
     * The day or night door clip chosen by updateCurrent; reading it before attach throws, since
     * it is lateinit.
     */
    lateinit var currentMc: DisplayObjectContainer
        private set
    @JvmField
    var enterRadius = 0
    /**
     * The entrance point, used for the sound pan and for where spawnMan places a man; it must be
     * set before either is used.
     */
    lateinit var enterScreenPoint: rs.lib.mp.pixi.Point3
    /**
     * Sized once, from hostMc's measured bounds, at the first door clip switch.
     */
    private var hitArea: rs.lib.mp.pixi.Rectangle? = null
    /**
     * container of the door clips, the house mc itself when it has no child named after the door
     */
    private lateinit var hostMc: DisplayObjectContainer
    private var isAttached = false
    /**
     * While true, taps are ignored; spawnMan sets it.
     */
    var isBusy = false
    private var isOpened = false
    /**
     * Actors parented to currentMc through addActor; each one is removed and disposed on detach.
     */
    private val actors = kotlin.collections.ArrayList<LandscapeActor>()
    private val tapListener = TapListener()
    private val tapBackListener = TapListener()
    private val tempPoint = rs.lib.mp.pixi.Point3()
    val controller = SlidingDoor()
    val leftController = SlidingDoor()
    /**
     * Light switches are ignored while detached, because the clips are looked up only on attach.
     */
    private val onRoomLightSwitch = EventListener<Event> { e ->
        if (!isAttached) return@EventListener
        reflectRoomLight()
        doUpdateLight()
    }

    /**
     * The same handler is attached to both the door clip and the back clip, so tapping either one
     * toggles the door.
     */
    private val onTap = object : TapListener.TapHandler() {
        override fun handle(e: DisplayEvent) {
            if (isBusy) return
            val on = !isOpened()
            setOpened(on)
            makeTapSound(on)
        }
    }

    private fun makeTapSound(opened: Boolean) {
        val context = room.house.landscapePart.context
        val soundHandle = context.getSoundHandle()
        if (soundHandle == null) return
        val soundName = (if (opened) openSoundName else closeSoundName) ?: return
        // Maps the entrance x across the view width to -1..1; for example, x at a quarter of the
        // width gives -0.5.
        val panValue = 2 * (enterScreenPoint.x / room.house.landscapePart.view.getWidth()) - 1
        // A missing open or close sound name plays nothing.
        soundHandle.play("yolib/" + soundName, 0.2f, panValue)
    }

    /**
     * The door listens to the room light from construction until dispose removes the listener.
     */
    init {
        leftController.pivotAxis = 1
        room.light.onSwitch.add(onRoomLightSwitch)
    }

    private fun reflectRoomLight() {
        val on = room.light.on
        updateCurrent(on)
        updateCurrentBack(on)
    }

    /**
     * door_day must exist or checkNotNull throws. When door_night also exists, the day clip shows
     * while the light is off and the night clip while it is on.
     */
    private fun updateCurrent(on: Boolean) {
        var dob = checkNotNull(hostMc.getChildByNameOrNull("door_day") as DisplayObjectContainer?)
        val nightDoorMc = hostMc.getChildByNameOrNull("door_night") as DisplayObjectContainer?
        if (nightDoorMc != null) {
            dob.isVisible = !on
            nightDoorMc.isVisible = on
            if (on) {
                dob = nightDoorMc
            }
        }

        // The tap listener and controllers are rewired only when the visible clip changes, so
        // repeated light events on the same clip do nothing here.
        if (!this::currentMc.isInitialized || currentMc !== dob) {
            if (tapListener.isAttached()) {
                tapListener.detach()
            }
            currentMc = dob
            if (hitArea == null) {
                val size = rs.lib.mp.pixi.Point3()
                rs.lib.mp.pixi.DisplayUtil.measureBounds(hostMc, size)
                hitArea = rs.lib.mp.pixi.Rectangle(0f, 0f, size.x, size.y)
            }
            dob.isInteractive = true
            tapListener.attach(dob, onTap)
            updateDoors()

        }
    }

    /**
     * Both back clips are required here, and a missing one throws; with the default name they are
     * "door_back" and "door_back_night".
     */
    private fun updateCurrentBack(on: Boolean) {
        val houseMc = room.house.mc

        var dob = houseMc.getChildByName(name + "_back") as DisplayObjectContainer?
                ?: throw IllegalStateException("door back not found, name=" + name)

        val nightBackMc = checkNotNull(houseMc.getChildByName(name + "_back_night") as DisplayObjectContainer?)
        dob.isVisible = !on
        nightBackMc.isVisible = on
        if (on) {
            dob = nightBackMc
        }

        // Same clip as before, so its listener is already attached.
        if (currentBackMc === dob) {
            return
        }

        if (currentBackMc != null) {
            tapBackListener.detach()
        }

        currentBackMc = dob
        dob.isInteractive = true
        tapBackListener.attach(dob, onTap)


    }

    /**
     * A door_right leaf takes precedence over door for the main controller, and door_left gets
     * leftController. Both are set to the current isOpened, so swapping clips keeps the door's
     * state.
     */
    private fun updateDoors() {
        var db = currentMc.getChildByNameOrNull("door")
        val leftDb = currentMc.getChildByNameOrNull("door_left")
        val rightDb = currentMc.getChildByNameOrNull("door_right")
        if (rightDb != null) {
            db = rightDb
        }

        if (db != null) {
            controller.setDob(db)
            if (isOpened) {
                controller.open()
            } else {
                controller.close()
            }
        }

        if (leftDb != null) {
            leftController.setDob(leftDb)
            if (isOpened) {
                leftController.open()
            } else {
                leftController.close()
            }
        }
    }

    /**
     * Index 0 places the actor behind the door clip's other children; currentMc must already be
     * set by attach.
     */
    fun addActor(actor: LandscapeActor) {
        currentMc.addChildAt(actor, 0)
        actors.add(actor)
    }

    /**
     * isAttached is set first, then the host clip is resolved and reflectRoomLight selects and
     * wires the clips.
     */
    override public fun attach() {
        isAttached = true
        val houseMc = room.house.mc
        hostMc = houseMc
        val maybeDoor = houseMc.getChildByNameOrNull(name) as DisplayObjectContainer?
        if (maybeDoor != null) {
            hostMc = maybeDoor
        }
        reflectRoomLight()
    }

    override public fun detach() {
        isAttached = false
        val size = actors.size
        // Always takes the last actor, because removeActor shrinks the list each pass; an already
        // disposed actor is only logged, then removed and disposed again.
        for (i in 0..size - 1) {
            val actor = actors[actors.size - 1]
            if (actor.isDisposed) {
                Logger.log("Door.dispose(), actor is disposed, actor=" + actor)
            }
            removeActor(actor)
            actor.dispose()
        }
        tapListener.detach()
        if (currentBackMc != null) {
            tapBackListener.detach()
        }
        currentBackMc = null
    }

    /**
     * Stops listening to the room light and disposes both controllers before the base disposal.
     */
    override public fun dispose() {
        room.light.onSwitch.remove(onRoomLightSwitch)
        controller.dispose()
        leftController.dispose()
        super.dispose()
    }

    override fun doPlay(play: Boolean) {
        controller.setPlay(play)
        leftController.setPlay(play)
    }

    /**
     * Recolors each leaf. For a container leaf, its body child gets ct and its glass child gets
     * airCt while the light is on, ct otherwise; a TextureSprite leaf is colored as a whole.
     */
    override protected fun doUpdateLight() {
        val on = room.light.on

        val doorMc = currentMc
        var body = doorMc.getChildByNameOrNull("door")
        var left = doorMc.getChildByNameOrNull("door_left")
        var right = doorMc.getChildByNameOrNull("door_right")
        var top = doorMc.getChildByNameOrNull("door_top")
        var glass: DisplayObject? = null
        var topGlass: DisplayObject? = null

        if (body != null) {
            if (body !is TextureSprite) {
                val container = body as DisplayObjectContainer
                body = container.getChildByNameOrNull("body")
                if (body != null) {
                    glass = container.getChildByNameOrNull("glass")
                }
            }

            checkNotNull(body).setColorTransform(ct)
            glass?.setColorTransform(if (on) airCt else ct)

        }
        // Prefers door_frame under hostMc and falls back to frame inside the door clip.
        val frameMc: DisplayObject? = hostMc.getChildByNameOrNull("door_frame") as TextureSprite? ?: doorMc.getChildByNameOrNull("frame") as TextureSprite?
        frameMc?.isInteractive = false

        if (left != null) {
            if (left !is rs.lib.mp.pixi.TextureSprite) {
                val container = left as rs.lib.mp.pixi.DisplayObjectContainer
                left = container.getChildByNameOrNull("body")
                if (left != null) {
                    glass = container.getChildByNameOrNull("glass")
                }
            } else {
                // A sprite leaf has no glass, so the glass found for the previous leaf is dropped.
                glass = null
            }


            val body = left
            // A container leaf with no body child ends the recolor here, leaving the right leaf,
            // top, frame and back clip unchanged.
            if (body == null) {
                Logger.log("Door, body is null")
                return
            }
            body.setColorTransform(ct)
            glass?.setColorTransform(if (on) airCt else ct)
        }

        if (right != null) {
            if (right !is rs.lib.mp.pixi.TextureSprite) {
                val container = right as rs.lib.mp.pixi.DisplayObjectContainer
                right = container.getChildByNameOrNull("body")
                if (right != null) {
                    glass = container.getChildByNameOrNull("glass")
                }
            } else {
                glass = null
            }
            checkNotNull(right).setColorTransform(ct)
            glass?.setColorTransform(if (on) airCt else ct)
        }

        if (top != null) {
            if (top !is rs.lib.mp.pixi.TextureSprite) {
                val container = top as rs.lib.mp.pixi.DisplayObjectContainer
                top = container.getChildByNameOrNull("body")
                if (top != null) {
                    topGlass = container.getChildByNameOrNull("glass")
                } else {
                    topGlass = glass
                }
            }

            checkNotNull(top).setColorTransform(ct)
            topGlass?.setColorTransform(if (on) airCt else ct)
        }
        frameMc?.setColorTransform(ct)
        val currentBackMc = this.currentBackMc
        currentBackMc?.setColorTransform(if (on) airCt else ct)
    }

    /**
     * Detaches the actor from whatever parent it has, then drops it from the list; an actor not in
     * the list leaves the list unchanged.
     */
    fun removeActor(actor: LandscapeActor) {
        val parent = actor.parent
        if (parent != null) {
            parent.removeChild(actor)
        }
        actors.remove(actor)
    }

    /**
     * Ignored once disposed, throws while detached, and does nothing when the state is unchanged;
     * otherwise updateDoors moves the controllers.
     */
    fun setOpened(isOpened: Boolean) {
        if (isDisposed) return
        if (!isAttached) {
            throw IllegalStateException("Door is not attached")
        }
        if (this.isOpened == isOpened) return
        this.isOpened = isOpened
        updateDoors()
    }


    fun isAttached(): Boolean {
        return isAttached
    }

    fun isOpened(): Boolean {
        return isOpened
    }

    /**
     * Moves the man out of welriVex into this door's clip, facing front, at a random x near the
     * entrance, and marks the door busy.
     */
    public fun spawnMan(man: Man) {
        if (man.welriVex.isChild(man)) {
            man.welriVex.removeActor(man)
        }
        man.isOutside = false
        man.manBody.selectArmature("Front")
        val tempPoint = this.tempPoint
        // The offset is enterRadius * 2 * (0.5 - r) for r in [0,1), so it falls in (-enterRadius,
        // enterRadius]; for example, radius 10 and r 0.25 gives +5.
        tempPoint.x = (enterScreenPoint.x + enterRadius * 2 * (0.5f - Math.random())).toFloat()
        tempPoint.y = enterScreenPoint.y
        // Goes through global coordinates from welriVex's container to currentMc, so worldX and
        // worldY end up local to the door clip.
        val globalPoint = man.welriVex.container.localToGlobal(tempPoint)
        val localPoint = currentMc.globalToLocal(globalPoint)
        man.worldX = localPoint.x
        man.worldY = localPoint.y
        addActor(man)
        man.direction = 4
        isBusy = true
        man.isBigThreat = true
        man.canDragUp = false
    }
}
