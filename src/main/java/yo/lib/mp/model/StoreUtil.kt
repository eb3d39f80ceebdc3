package yo.lib.mp.model

/**
 * Store page addresses of the app.
 */
object StoreUtil {
    private const val PACKAGE_NAME = "yo.app"
    private const val STORE_PAGE = "https://play.google.com/store/apps/details?id="

    @get:JvmName("productPageUrlValue")
    val productPageUrl: String
        get() = STORE_PAGE + PACKAGE_NAME

    /**
     * The paid features are bought inside the app, so its store page is the product page.
     */
    val unlimitedStorePageUrl: String
        get() = productPageUrl

    @JvmStatic
    fun getProductPageUrl(): String = productPageUrl

    @JvmStatic
    fun getShortDownloadFreeUrl(): String = productPageUrl

    @JvmStatic
    fun getProductRatePageUrl(): String = "$productPageUrl&showAllReviews=true"
}
