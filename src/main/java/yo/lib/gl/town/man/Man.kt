/*
 * Drives one street pedestrian: it places the man on a road or at a free position, grows and
 * shrinks him after taps, shows or hides his umbrella, and advances his body animation each frame.
 * Taps change tapCounter and isBigRequest. validateBig turns these into isBig, and tick eases
 * bigPhase toward that target to rescale the man. Weather, isOutside and parachute changes all go
 * through updateUmbrella into isUmbrellaSelected, and then to ManBody.reflectUmbrellaState, which
 * redraws the bones. selectStreetLocation, doRemoved and doDispose each take the man off the road
 * of the current streetLocation.
 */
package yo.lib.gl.town.man

import random.RandomUtils
import app.core2.Config
import log.Logger
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.DisplayEvent
import rs.lib.mp.pixi.Point3
import yo.lib.gl.creature.CreatureDragScript
import yo.lib.gl.town.creature.StreetCreature
import yo.lib.gl.town.creature.StreetCreatureContext
import yo.lib.gl.town.street.Avenue
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLocation
import yo.lib.mp.model.weather.MomentWeather
import landscape.LandscapeContextDelta

open class Man : StreetCreature {
    /**
     * Growth progress from 0 (normal size) to 1 (twice identityScale); tick moves it toward isBig
     * by bigPhaseSpeed per millisecond of deltaTime.
     */
    private var bigPhase = 0f
    @JvmField
    var canSitFront = false
    var heartsController: ManHeartsController? = null
    /**
     * Only validateBig writes this, so it is true exactly when a big state is requested and
     * isBigThreat is false.
     */
    var isBig = false
        private set
    /**
     * Big state requested by taps.
     */
    private var isBigRequest = false
    /**
     * If true, the man stays small even when big state is requested.
     */
    var isBigThreat = false
        set(value) {
            if (field == value) return
            field = value
            validateBig()
        }
    /**
     * Written only through selectUmbrella, which skips unchanged values.
     */
    var isUmbrellaSelected = false
        private set
    var previousMan: Man? = null
    @JvmField
    var requireSit = false

    @JvmField
    var role = 0


    @JvmField
    var streetLocation: StreetLocation? = null
    /**
     * If true, taps can make the man big
     */
    @JvmField
    var canBeBig = true

    /**
     * Taps counted since the last big toggle or since the 10 s reset window ran out.
     */
    private var tapCounter = 0
    @JvmField
    var age = Float.NaN
    @JvmField
    var canHoldUmbrella = true

    @JvmField
    var randomHeight = true
    @JvmField
    var type: Int = 1

    /**
     * [tapCounter] reset interval
     */
    private var tapCounterResetMs = -1f
    /**
     * At 0.001 per ms, a full grow or shrink between phase 0 and 1 takes 1000 ms.
     */
    private val bigPhaseSpeed = 0.001f
    /**
     * The umbrella depends on being outside, so any change recomputes it at once.
     */
    var isOutside = true
        set(value) {
            if (field == value) return
            field = value
            updateUmbrella()
        }

    /**
     * Names are numbered from the shared counter, so the first man is "man-0" and the next
     * "man-1".
     */
    constructor(creatureContext: StreetCreatureContext) : super(creatureContext) {
        name = "man-" + ourManNameCounter
        ourManNameCounter++
        toDisposeOnExit = true
        createDragScript = { CreatureDragScript(this) }
    }

    /**
     * Z is set before x on purpose: when x is NaN on an Avenue, x is derived from worldZ and
     * direction. NaN fields and direction 0 leave the current values. After joining the road, a
     * Street switches to the Profile armature, and anchor 1 or 2 puts the man half his width
     * beyond x1 or x2. An Avenue picks Front for direction 4 and Back otherwise.
     */
    private fun addToRoad(location: StreetLocation) {
        if (this.isDisposed) return
        if (!java.lang.Float.isNaN(location.z)) {
            this.worldZ = location.z
        }
        var x = location.x
        if (java.lang.Float.isNaN(x) && location.road is Avenue) {
            x = (location.road as Avenue).getXForZ(this.worldZ, location.direction)
        }
        if (!java.lang.Float.isNaN(x)) {
            this.setScreenX(x)
        }
        if (location.direction != 0) {
            this.direction = location.direction
        }
        if (location.road != null) {
            location.road!!.add(this)
        }
        if (location.road is Street) {
            this._body.selectArmature("Profile")
            if (location.anchor == 1) {
                this.setScreenX((location.road as Street).x1 - this.width / 2)
            } else if (location.anchor == 2) {
                this.setScreenX((location.road as Street).x2 + this.width / 2)
            }
        } else if (location.road is Avenue) {
            this._body.selectArmature(if (location.direction == 4) "Front" else "Back")
        }
    }

    /**
     * The bell rings only when switching big on, because the check reads the request before it is
     * flipped.
     */
    private fun bigAction() {
        if (!isBigRequest) {
            makeBigSound("bike_bell-02")
        }
        isBigRequest = !isBigRequest
        validateBig()
    }

    /**
     * Pan maps the screen x across the view width onto -1..1, so a man at half width gets 0.
     * Volume is 0.2 scaled by (identityVolumeZ/worldZ)²; at twice the identity depth it is 0.05.
     * If there is no sound handle, checkNotNull throws.
     */
    private fun makeBigSound(soundName: String) {
        val soundHandle = checkNotNull(this.landscapeView.context.getSoundHandle())
        val pan = this.getScreenX() / this.landscapeView.getWidth() * 2 - 1
        var volume = 0.2f
        if (!java.lang.Float.isNaN(this.welriVex.identityVolumeZ)) {
            volume = welriVex.identityVolumeZ * welriVex.identityVolumeZ / (this.worldZ * this.worldZ) * 0.2f
        }
        soundHandle.play("yolib/$soundName", volume, pan)
    }

    private fun selectUmbrella(umbrella: Boolean) {
        if (isUmbrellaSelected == umbrella) return
        isUmbrellaSelected = umbrella
        manBody.reflectUmbrellaState()
    }

    /**
     * Rain, hail or a subclass asking for the umbrella hand show it only while outside. An open
     * parachute shows it in every case, because && binds tighter than ||.
     */
    private fun updateUmbrella() {
        val precipitation = this.getWeather().sky.precipitation
        var showUmbrella = precipitation.isRain() || precipitation.isHail
        showUmbrella = showUmbrella || this.doNeedUmbrellaHand()
        showUmbrella = showUmbrella && isOutside || isParachuteOpen
        selectUmbrella(showUmbrella)
    }

    override fun doAdded() {
        super.doAdded()
        this.reflectWeather()
    }

    /**
     * Unlike doRemoved, this also forgets streetLocation after leaving its road.
     */
    override fun doDispose() {
        if (heartsController != null) {
            heartsController!!.dispose()
        }
        if (streetLocation != null) {
            val road = streetLocation!!.road
            road?.remove(this)
            streetLocation = null
        }
        super.doDispose()
    }

    override fun doRemoved() {
        if (streetLocation != null) {
            val road = streetLocation!!.road
            road?.remove(this)
        }
        super.doRemoved()
    }

    /**
     * Each tap consumes the event and restarts the 10 s window. Trace with canBeBig true: taps 1
     * and 2 play the tap sound; tap 3 resets the counter, rings the bell and requests big; tap 4
     * finds a request active, cancels it and plays the tap sound. While isBigThreat holds, the
     * counter just keeps growing.
     */
    override fun doTap(e: DisplayEvent) {
        e.consumed = true
        tapCounter++
        //every tap resets reset timer
        tapCounterResetMs = 10000f
        if (canBeBig) {
            var action = false
            if (tapCounter >= 3 && !this.isBigThreat) {
                tapCounter = 0
                action = true
            }
            if (action || isBigRequest) {
                bigAction()
                if (!isBigRequest) {
                    makeTapSound()
                }
                return
            }
        }
        makeTapSound()
    }

    /**
     * Checks if given man is in previous chain
     */
    fun findInPreviousMen(child: Man, counter: Int): Boolean {
        // Counter is the depth walked so far. Starting from 0, a chain or loop that never reaches
        // child stops with a warning and false after 21 links, instead of recursing without end.
        if (counter > 20) {
            Logger.warning("findInPreviousMen(), stack overflow")
            return false
        }
        if (previousMan == null) {
            return false
        }
        return if (previousMan !== child) {
            previousMan!!.findInPreviousMen(child, counter + 1)
        } else true
    }

    /**
     * Falls back to testWeather when the context has no weather; if both are null, checkNotNull
     * throws.
     */
    override fun getWeather(): MomentWeather {
        var weather = super.getWeather()
        if (weather == null) {
            weather = checkNotNull(testWeather)
        }
        return weather
    }

    /**
     * The umbrella is refreshed before the base class handles the same delta.
     */
    override fun onLandscapeContextChange(e: DeltaEvent) {
        if (this.isDisposed) return
        val delta = e.value as LandscapeContextDelta
        var isWeatherDirty = false
        if (delta.isWeatherChanged || delta.isSkyChanged) {
            isWeatherDirty = true
        }
        if (isWeatherDirty) {
            this.reflectWeather()
        }
        super.onLandscapeContextChange(e)
    }

    /**
     * The speed is a random value between 20 and 27, divided by 1000 and by 0.35, times
     * vectorScale. For example, 24 gives about 0.0686 × vectorScale. Preferred and current speed
     * start equal.
     */
    open fun randomise() {
        this.animationXSpeed = 13 / vectorScale
        this.animationZSpeed = 30 / vectorScale
        val manSpeed = RandomUtils.randomFloat(20f, 27f) / 1000 / 0.35f * this.vectorScale
        this.preferredSpeed = manSpeed
        this.speed = manSpeed
        manBody.randomise()
    }

    /**
     * The man first leaves the old road, but a disposed man that still has a location returns
     * without changing anything. A GateLocation handles the man itself through selected. Any other
     * location goes through addToRoad or, with no road, sets z, x, y and direction where they are
     * not NaN or 0, then makes sure welriVex holds the man. The new value is stored in every case
     * that gets this far, null included.
     */
    fun selectStreetLocation(streetLocation: StreetLocation?) {
        if (this.streetLocation === streetLocation) return
        if (this.streetLocation != null) {
            if (this.isDisposed) return
            if (this.streetLocation != null) {
                val road = this.streetLocation!!.road
                road?.remove(this)
            }
        }
        if (streetLocation != null) {
            if (streetLocation is GateLocation) {
                streetLocation.selected(this)
            } else {
                if (streetLocation.road != null) {
                    addToRoad(streetLocation)
                } else {
                    if (!java.lang.Float.isNaN(streetLocation.z)) {
                        this.worldZ = streetLocation.z
                    }
                    if (!java.lang.Float.isNaN(streetLocation.x)) {
                        this.setScreenX(streetLocation.x)
                    }
                    if (!java.lang.Float.isNaN(streetLocation.y)) {
                        this.setScreenY(streetLocation.y)
                    }
                    if (streetLocation.direction != 0) {
                        this.direction = streetLocation.direction
                    }
                }
                if (!welriVex.isChild(this)) {
                    welriVex.addActor(this)
                }
            }
        }
        this.streetLocation = streetLocation
    }

    /**
     * Once the landscape view is disposed, the method throws with diagnostic details if crash
     * reporting is on, and otherwise returns quietly. After that it advances the body, eases the
     * size, counts down the tap window, ticks hearts, and calls super last.
     */
    override fun tick(deltaTime: Long) {
        if (this.isDisposed) return
        if (landscapeView.isDisposed) {
            if (Config.crashReportingEnabled) {
                var message = "Man.tick(), Landscape is disposed, myLandscape=${landscapeView.landscape}, man.name=$name, parent=$parent"
                val parent = this.parent
                if (parent != null) {
                    message += ", parent.name=${parent.name}"
                }
                throw RuntimeException(message)
            }
            return
        }
        this._body.advanceTime(deltaTime)
        if (isBig) {
            if (this.bigPhase == 1f) {
                // already big
            } else {
                bigPhase += bigPhaseSpeed * deltaTime
                if (bigPhase > 1) bigPhase = 1f
                // Scale is identityScale × (1 + bigPhase), so phase 0.5 gives 1.5 times the base
                // size.
                val scale = identityScale * (1 + 1 * bigPhase)
                this.scale = scale
            }
        } else {
            if (this.bigPhase == 0f) {
                //already small
            } else {
                bigPhase -= bigPhaseSpeed * deltaTime
                if (bigPhase < 0) bigPhase = 0f
                val scale = identityScale * (1 + 1 * bigPhase)
                this.scale = scale
            }
        }
        // -1 means no window is running; when the countdown goes below zero, tapCounter is
        // cleared.
        if (tapCounterResetMs != -1f) {
            tapCounterResetMs -= deltaTime.toFloat()
            if (tapCounterResetMs < 0) {
                tapCounterResetMs = -1f
                tapCounter = 0
            }
        }
        if (heartsController != null) {
            heartsController!!.tick(deltaTime)
        }
        super.tick(deltaTime)
    }

    private fun reflectWeather() {
        this.updateUmbrella()
    }

    private fun validateBig() {
        isBig = isBigRequest && !isBigThreat
    }

    override fun doArmatureChange() {
        updateLight()
    }

    /**
     * Subclasses return true to show the umbrella without rain; it still shows only while outside.
     */
    protected open fun doNeedUmbrellaHand(): Boolean {
        return false
    }

    /**
     * A fixed offset of (-4, -174) scaled by vectorScale; for example, 0.5 gives (-2, -87).
     */
    override fun doParachutePivotPoint(): Point3 {
        var y = -174f
        var x = -4f
        val vectorScale = vectorScale
        x *= vectorScale
        y *= vectorScale
        return Point3(x, y)
    }

    override fun doParachuteSwitch(isOpen: Boolean) {
        updateUmbrella()
    }

    protected open fun doToast() {}

    /**
     * The cast throws if the body is not a ManBody.
     */
    val manBody: ManBody get() = _body as ManBody

    fun requestToast() {
        doToast()
    }

    companion object {
        /**
         * Shared by all men; the constructor increments it after each name.
         */
        @JvmField
        protected var ourManNameCounter = 0
        const val SYMBOL_SCALE = 0.35f
    }
}
