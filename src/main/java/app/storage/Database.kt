package app.storage

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.internal.copyOnWriteList

/**
 * The tables of the options database, as the query classes reach each other through it.
 */
internal interface Database {
    val locationQueries: LocationQueries
    val appdataFilesQueries: AppdataFilesQueries
    val jsonMapQueries: JsonMapQueries
    val landscapeQueries: LandscapeQueries
    val landscapeShowcaseQueries: LandscapeShowcaseQueries
    val landscapeGroupQueries: LandscapeGroupQueries
    val showcaseDependentQueries: ShowcaseDependentQueries

    /**
     * Queries of other tables that read landscape_showcase too, re-run when it is cleared.
     */
    class ShowcaseDependentQueries {
        val dependentQueries: MutableList<Query<*>> = copyOnWriteList()
    }
}
