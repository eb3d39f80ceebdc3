package options

import yo.lib.mp.model.IBillingModel

object BillingModel {
    /**
     * What is known without a store: nothing bought.
     */
    @JvmField
    val DEFAULT = IBillingModel()
}
