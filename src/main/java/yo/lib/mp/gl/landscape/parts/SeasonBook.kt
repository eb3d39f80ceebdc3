/*
 * Base for parts whose content depends on the season. Subclasses implement applySeason, which runs
 * on full or season context changes while the part is attached. The season id comes from the day
 * model and is mapped through the landscape's climate. A value given to setSeasonOverride replaces
 * that result.
 */
package yo.lib.mp.gl.landscape.parts

import app.core2.logError
import landscape.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.location.climate.ClimateUtil

abstract class SeasonBook(seasonBookName: String, partName: String? = null) : LandscapePart(seasonBookName, partName) {
    private var seasonOverride: String? = null
    @JvmField
    var seasonId: String? = null
    @JvmField
    protected var fallbackSeasonId: String? = null

    init {
        isAutoContentContainer = false
    }

    /**
     * Returns the input unchanged when the landscape has no climate id or ClimateUtil finds no
     * mapping.
     */
    private fun reflectSeason(seasonId: String): String {
        val climateId = landscape.getClimateId() ?: return seasonId
        val common = ClimateUtil.reflectSeasonId(ClimateUtil.DEFAULT, climateId, seasonId)
        return common ?: seasonId
    }

    /**
     * The override wins even though the reflected season is still computed.
     */
    protected fun getSeasonId(): String {
        val context = context
        val seasonId = reflectSeason(context.model.day.seasonId)
        return seasonOverride ?: seasonId
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // Changes that arrive while detached are logged and ignored.
        if (!isAttached) {
            logError("SeasonBook, model change event when not attached")
            return
        }
        if (delta.all || delta.season) {
            refresh()
        }
    }

    private fun refresh() {
        applySeason()
    }

    protected abstract fun applySeason()

    fun setSeasonOverride(value: String?) {
        seasonOverride = value
    }
}
