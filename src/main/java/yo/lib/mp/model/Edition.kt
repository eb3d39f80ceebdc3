/*
 * Names the app's two editions, FREE and UNLIMITED.
 */
package yo.lib.mp.model

enum class Edition {
    FREE, UNLIMITED
}
