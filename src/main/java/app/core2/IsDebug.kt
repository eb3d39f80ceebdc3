/*
 * Whether the app runs in debug mode, read from Config on each access.
 */
package app.core2

val IS_DEBUG: Boolean
    get() = Config.debugMode
