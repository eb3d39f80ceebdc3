package app.base

/**
 * Names shared by analytics events.
 */
object AnalyticsConstants {
    /** Category of the events that log a user's action (a button, a menu item). */
    const val CATEGORY_ACTION = "action"
}
