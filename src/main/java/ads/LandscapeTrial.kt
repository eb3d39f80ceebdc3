/*
 * Marks a landscape as being on a rewarded trial, sets its day counter and start timestamp, and
 * applies the change.
 */
package ads

import app.core2.Config
import app.core2.nowMillis
import yo.lib.mp.model.landscape.LandscapeInfo

object LandscapeTrial {

    fun grantTrial(landscapeInfo: LandscapeInfo, extended: Boolean) {
        landscapeInfo.isRewardedTrial = true
        // With extended set, the counter is 3 and the timestamp is 0. Otherwise the counter is 1
        // and the timestamp is now minus 86400000 plus 300000 ms, which is 24 hours less 5 minutes
        // ago, or 24 hours less 1 minute ago when logging is enabled.
        if (extended) {
            landscapeInfo.trialDaysCounter = 3
            landscapeInfo.trialTimestamp = 0
        } else {
            landscapeInfo.trialDaysCounter = 1
            landscapeInfo.trialTimestamp =
                nowMillis() - 86400000L + 300000L
            if (Config.logEnabled) {
                landscapeInfo.trialTimestamp =
                    (nowMillis()
                            - 86400000L
                            + 60000L)
            }
        }

        landscapeInfo.apply()
    }
}
