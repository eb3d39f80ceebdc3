package billing

/**
 * Plain stand-in for the billing client (billing is not rebuilt): it knows of no purchase, so the
 * app stays unpaid.
 */
class BillingController(val config: Map<String, String>) {
    var disposed = false
        private set

    fun dispose() {
        disposed = true
    }
}
