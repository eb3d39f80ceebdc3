package ads

/**
 * The organizer's ad state, reset when the free version opens the organizer. Ads are not rebuilt
 * here: a plain stand-in that lets the organizer run.
 */
class AdsHolder {
    fun reset() {
    }

    companion object {
        @JvmField
        val instance = AdsHolder()
    }
}
