package yo.lib.mp.model.options

import app.time.DateTimeUtil
import yo.lib.mp.model.YoModel

/**
 * When the splash ad (psi) was last shown, and when its buy-unlimited fallback was last shown;
 * 0 while never.
 */
object AdsSettings {
    @JvmStatic
    val psiDisplayTimestamp: Long
        get() = YoModel.settings.getLong("psi_display_timestamp", 0L)

    @JvmStatic
    val psiBuyUnlimitedTimestamp: Long
        get() = YoModel.settings.getLong("psi_buy_unlimited_timestamp", 0L)

    @JvmStatic
    fun timestampPsiDisplay() {
        YoModel.settings.putLong("psi_display_timestamp", DateTimeUtil.now())
    }

    @JvmStatic
    fun timestampPsiBuyUnlimited() {
        YoModel.settings.putLong("psi_buy_unlimited_timestamp", DateTimeUtil.now())
    }
}
