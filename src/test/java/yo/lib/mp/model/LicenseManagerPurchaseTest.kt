package yo.lib.mp.model

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseManagerPurchaseTest {
    /**
     * In the free edition the paid features stay locked while the store reports no purchase, and
     * open once the test itself reports one.
     */
    @Test
    fun paidFeaturesOpenOnlyWithAPurchase() {
        val edition = YoModel.edition
        YoModel.edition = Edition.FREE
        try {
            val billing = IBillingModel()
            val licenseManager = LicenseManager()
            licenseManager.billingModel = billing
            licenseManager.updateUnlimited()
            assertTrue(licenseManager.isFree)

            billing.isUnlimitedSubscribed = true
            licenseManager.updateUnlimited()
            assertFalse(licenseManager.isFree)
        } finally {
            YoModel.edition = edition
        }
    }
}
