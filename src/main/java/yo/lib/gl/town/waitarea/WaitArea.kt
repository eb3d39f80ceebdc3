/*
 * Tracks the men standing in one strip of a street, bounded by x1..x2 and z1..z2, and picks free
 * spots for newcomers. Men and reserved locations are each kept sorted by increasing x.
 * findVacantX merges the two sorted lists to find the widest free gap. Each added man gets a
 * disposal listener that removes him again; remove, dispose and disposeAllMen detach it. The
 * randomize methods do not reserve the locations they return; callers reserve and release them
 * through reserveLocation and releaseLocation.
 */
package yo.lib.gl.town.waitarea

import random.RandomUtils

import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent

import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.WelriVex
import yo.lib.gl.town.street.StreetLocation

class WaitArea(
    val welriVex: WelriVex,
    val street: Street,
    val x1: Float = 0f,
    val z1: Float = 0f,
    val x2: Float = 0f,
    val z2: Float = 0f
) {
    @JvmField
    var maxSaturation = 4.5f
    private val men = ArrayList<Man>()
    private val reservedLocations = ArrayList<WaitAreaLocation>()

    init {
        // The mark spans x1..x2 and sits at the height the projector gives for depth z1. Both are
        // divided by vectorScale.
        if (showMarks) {
            val projector = checkNotNull(welriVex.view.projector)
            val ty = projector.project(0f, z1).toFloat()
            val markPart = MarkPart("mark" + x1)
            markPart.vectorX = x1 / welriVex.vectorScale
            markPart.vectorY = ty / welriVex.vectorScale
            markPart.setVectorWidth((x2 - x1) / welriVex.vectorScale)
            welriVex.add(markPart)
        }
    }

    fun add(man: Man) {
        addXSorted(man)
        // The same listener instance is shared by all men, so detachMan removes exactly this one.
        man.onDisposed.add(onManDisposed)
    }

    fun reserveLocation(newLocation: WaitAreaLocation) {
        val list = reservedLocations
        val X = newLocation.x

        // insert into list by increasing x
        var existingLocation: StreetLocation? = null
        // The insert position ends as the count of locations with a smaller x. With x values [1,
        // 3, 5], a new x of 3 goes in at index 1, ahead of the existing 3.
        var insertPosition = 0
        var i = 0;
        for (l in list) {
            i++
            existingLocation = l
            if (existingLocation.x < X) {
                insertPosition = i
            }
        }
        list.add(insertPosition, newLocation)
    }

    /**
     * Men are only detached, not disposed, unlike disposeAllMen.
     */
    fun dispose() {
        val iterator = men.iterator()
        while (iterator.hasNext()) {
            val man = iterator.next()
            detachMan(man)
        }
        men.clear()
        reservedLocations.clear()
    }

    fun disposeAllMen() {
        for (man in men) {
            // The listener is detached before dispose, so remove cannot be called on men during
            // this loop.
            detachMan(man)
            man.dispose()
        }
        men.clear()
    }

    fun randomizeSpawnLocation(): WaitAreaLocation {
        val x = findVacantX()
        val location = WaitAreaLocation(this)
        location.x = x
        // x comes from the widest free gap; z is random across the area's depth.
        location.z = RandomUtils.randomFloat(z1, z2)
        return location
    }

    /**
     * Location where man appears when entering wait area.
     * Looks for vacant spot.
     */
    fun randomizeEntranceLocation(): WaitAreaLocation {
        val x = findVacantX()
        val location = WaitAreaLocation(this)
        location.x = x
        location.z = RandomUtils.randomFloat(z1, z2)
        return location
    }

    fun releaseLocation(location: WaitAreaLocation) {
        // Matches by equals; a location that is not in the list is ignored.
        reservedLocations.remove(location)
    }

    fun remove(man: Man) {
        detachMan(man)
        men.remove(man)
    }

    /**
     * Searches for vacant spot.
     * Picks the biggest gap between men and reserved locations and returns a random x inside it.
     */
    private fun findVacantX(): Float {
        // a is the x where the current gap starts. It begins at the left edge, so the first gap
        // runs from x1 to the first point.
        var a = x1
        val menIt = men.iterator()
        val locationIt = reservedLocations.iterator()
        var menItem: Man? = null
        var locationItem: StreetLocation? = null
        // Each pass consumes one man or location. 1000 or more of them combined reach zero and
        // throw.
        var stepsLeft = 1000
        var gapStart = x1
        var maxGap = 0f

        // Each pass takes whichever pending x is smaller as b and keeps the other item for a later
        // pass. On equal x, the location is taken first.
        while (menItem != null || locationItem != null || menIt.hasNext() || locationIt.hasNext()) {
            stepsLeft--
            if (stepsLeft == 0) throw IllegalStateException("Check failed.")
            if (menItem == null && menIt.hasNext()) {
                menItem = menIt.next()
            }
            if (locationItem == null && locationIt.hasNext()) {
                locationItem = locationIt.next()
            }
            var b: Float
            if (menItem != null) {
                if (locationItem != null) {
                    if (menItem.x < locationItem.x) {
                        b = menItem.x
                        menItem = null
                    } else {
                        b = locationItem.x
                        locationItem = null
                    }
                } else {
                    b = menItem.x
                    menItem = null
                }
            } else {
                if (locationItem == null) {
                    throw IllegalStateException("Required value was null.")
                }
                b = locationItem.x
                locationItem = null
            }
            val p = b - a
            // Strictly greater, so on ties the leftmost gap wins. For x1=0, x2=100, a man at 40
            // and a location at 60, the gaps are 40, 20 and 40, and the gap starting at 0 is kept.
            if (p > maxGap) {
                maxGap = p
                gapStart = a
            }

            a = b
        }
        // Closes the last gap at the right edge. With both lists empty, this is the whole width x2
        // - x1.
        val p = x2 - a
        if (p > maxGap) {
            maxGap = p;
            gapStart = a;
        }
        // The margin keeps the new x away from both neighbours. At scale 1 the margin is 13.65, so
        // a 40-wide gap leaves 12.7 free and x falls in [gapStart+13.65, gapStart+26.35). A gap
        // under 27.3 wide gives exactly gapStart+margin.
        val margin = checkNotNull(welriVex.view.projector).getScale(z1) * 13.65f
        val freeSpace = Math.max(0f, maxGap - margin * 2)
        return (gapStart + margin + Math.random() * freeSpace).toFloat()
    }

    /**
     * Adds man to men list sorted by increasing x
     */
    private fun addXSorted(man: Man) {
        val myMen = men
        val iterator = myMen.iterator()

        var m: Man? = null
        var index = 0
        var insertPosition = 0
        while (iterator.hasNext()) {
            index++
            m = iterator.next()
            // Only strictly smaller x move the insert point, so a man with an equal x goes before
            // the existing ones.
            if (m.x < man.x) {
                insertPosition = index
            }
        }
        myMen.add(insertPosition, man)
    }

    private fun detachMan(man: Man) {
        man.onDisposed.remove(onManDisposed)
    }

    private val onManDisposed = object : EventListener<ActorEvent> {
        override fun onEvent(value: ActorEvent?) {
            val man = checkNotNull(value).actor as Man
            remove(man)
        }
    }

    companion object {
        /** Shows each wait area as a mark on its street (a debug aid). */
        @JvmField
        var showMarks = false
    }
}
