package database

/**
 * One stored row of the options database's landscape table, in column order.
 */
data class LandscapeRecord(
    val id: String,
    val newFlag: Long,
    val notifiedFlag: Long,
    val likeStatus: Long,
    val redownloadPendingFlag: Long,
    val timestamp: Long?,
    val orientation1Json: String?,
    val orientation2Json: String?,
    val filesExpirationGmt: Long,
    val trialDaysCounter: Long,
    val trialDayNotificationPendingFlag: Long,
    val trialTimestamp: Long,
    val serverInfoJson: String?,
    val viewsJson: String?,
    val customJson: String?,
    val rewardedTrialFlag: Long,
    val openCounter: Long
)
