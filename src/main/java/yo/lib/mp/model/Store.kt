/*
 * Names four stores or channels: PLAY_STORE, HUAWEI, AMAZON and BETA.
 */
package yo.lib.mp.model

enum class Store {
    PLAY_STORE, HUAWEI, AMAZON, BETA
}
