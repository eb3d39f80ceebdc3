package core

import app.core2.Config

/**
 * Build flags that the landscape card reads, taken from the app's [Config].
 */
object BuildInfo {
    val isDebug: Boolean
        get() = Config.debugMode

    val isDevMode: Boolean
        get() = Config.debugMode && Config.testMode

    /**
     * Without ads there is no rewarded video to play.
     */
    val isRewardedVideoDisabled: Boolean
        get() = !Config.adsEnabled
}
