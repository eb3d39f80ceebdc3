/*
 * Holds the ad-related controllers and maps AdMob-style unit ids onto the ids other ad networks
 * use. resolveUnitId takes a network key and an AdMob id. When IS_TESTING is set it first swaps
 * the id for its test counterpart, then looks it up in that network's table in networkToUnitMap.
 * toUseMyTargetNetwork decides whether the "myTarget" network applies, based on the store, the
 * debug build, isRussianUser from the license manager and the "ru_ads" remote flag.
 */
package yo.lib.mp.model

import app.ui2.GdprController
import app.state2.InterstitialOwner
import app.state2.NativeSplashOwner
import ads.RewardedVideoOwner
import app.core2.IS_DEBUG

class YoAdvertising {
    /**
     * These lateinit owners must be assigned before they are first read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var gdprController: GdprController

    lateinit var interstitialOwner: InterstitialOwner
    lateinit var nativeSplashOwner: NativeSplashOwner
    lateinit var rewardedVideoOwner: RewardedVideoOwner

    val toUseMyTargetNetwork: Boolean
        get() = ((IS_DEBUG && YoModel.store != Store.HUAWEI) || YoModel.store == Store.PLAY_STORE) &&
                YoModel.licenseManager.isRussianUser &&
                YoModel.remoteConfig.getBoolean("ru_ads")

    fun resolveUnitId(networkId: String, admobBannerId: String): String {
        val replaceMap = networkToUnitMap[networkId]

        // With IS_TESTING set, an id missing from admobUnitIdToTestIdMap throws. A network without
        // a table gets the test AdMob id, and a network table that lacks the test id falls through
        // to the production lookup below.
        if (IS_TESTING) {
            val testAdmobBannerId = checkNotNull(admobUnitIdToTestIdMap[admobBannerId])
            if (replaceMap == null) return testAdmobBannerId
            val testUnitId = replaceMap[testAdmobBannerId]
            if (testUnitId != null) return testUnitId
        }

        // Example: networkId "huawei" with ADMOB_INTERSTITIAL_ID returns HUAWEI_INTERSTITIAL_ID.
        // An unknown key such as "admob" returns the AdMob id unchanged. An id absent from the
        // network's table, such as ADMOB_APP_OPEN_ID under "huawei", makes checkNotNull throw.
        if (replaceMap == null) return admobBannerId
        return checkNotNull(replaceMap[admobBannerId])
    }

    companion object {
        /**
         * When true, resolveUnitId routes every id through admobUnitIdToTestIdMap before the
         * network lookup.
         */
        @JvmField
        val IS_TESTING = false

        const val ADMOB_PUBLISHER_ID = "YOUR_ADMOB_PUBLISHER_ID"

        /**
         * Every production AdMob id is built by template from ADMOB_PUBLISHER_ID, so changing it
         * changes all these ids and, with them, the keys of both maps below.
         */
        const val ADMOB_BANNER_ID = "ca-app-$ADMOB_PUBLISHER_ID/YOUR_BANNER_UNIT_ID"
        const val ADMOB_BANNER_RADAR_ID = "ca-app-$ADMOB_PUBLISHER_ID/YOUR_BANNER_RADAR_UNIT_ID"
        const val ADMOB_TEST_BANNER_ID = "ca-app-pub-3940256099942544/6300978111"

        const val ADMOB_EXIT_NATIVE_ID = "ca-app-$ADMOB_PUBLISHER_ID/YOUR_EXIT_NATIVE_UNIT_ID"
        const val ADMOB_LANDSCAPE_REWARDED_VIDEO_ID = "ca-app-$ADMOB_PUBLISHER_ID/YOUR_LANDSCAPE_REWARDED_VIDEO_UNIT_ID"
        const val ADMOB_INTERSTITIAL_ID = "ca-app-$ADMOB_PUBLISHER_ID/YOUR_INTERSTITIAL_UNIT_ID"
        const val ADMOB_POST_SPLASH_INTERSTITIAL_ID = "ca-app-$ADMOB_PUBLISHER_ID/YOUR_POST_SPLASH_INTERSTITIAL_UNIT_ID"
        const val ADMOB_NATIVE_LOCATION_SEARCH_ID = "ca-app-$ADMOB_PUBLISHER_ID/YOUR_NATIVE_LOCATION_SEARCH_UNIT_ID"
        const val ADMOB_APP_OPEN_ID = "ca-app-$ADMOB_PUBLISHER_ID/YOUR_APP_OPEN_UNIT_ID"
        const val ADMOB_TEST_NATIVE_ID = "ca-app-pub-3940256099942544/2247696110"
        const val ADMOB_TEST_APP_OPEN_ID = "ca-app-pub-3940256099942544/3419835294"
        const val ADMOB_TEST_INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712"
        const val ADMOB_TEST_REWARDED_ID = "ca-app-pub-3940256099942544/5224354917"

        // MyTarget
        const val MY_TARGET_BANNER_SLOT_ID = 0
        const val MY_TARGET_NATIVE_SLOT_ID = 0
        const val MY_TARGET_RADAR_BANNER_SLOT_ID = 0
        const val MY_TARGET_REWARDED_SLOT_ID = 0
        const val MY_TARGET_NATIVE_LOCATION_SEARCH_ID = 0
        const val MY_TARGET_TEST_NATIVE_SLOT_ID = 6590
        const val MY_TARGET_TEST_ADAPTIVE_BANNER_SLOT_ID = 794557

        const val MY_TARGET_BANNER_SLOT_ID_1 = 0

        const val MY_TARGET_BANNER_SLOT_ID_2 = 0

        const val MY_TARGET_NATIVE_SLOT_ID_1 = 0

        const val MY_TARGET_NATIVE_SLOT_ID_2 = 0

        const val MY_TARGET_TEST_REWARDED_SLOT_ID = 45101

        /**
         * The outer keys are the networkId values that resolveUnitId recognizes. The inner maps go
         * from an AdMob id to that network's id, with "myTarget" slot numbers stored as strings.
         */
        val networkToUnitMap: Map<String, Map<String, String>> =
            mapOf(
                "huawei" to
                    mapOf(
                        ADMOB_BANNER_ID to HUAWEI_BANNER_ID,
                        ADMOB_BANNER_RADAR_ID to HUAWEI_BANNER_ID,
                        ADMOB_INTERSTITIAL_ID to HUAWEI_INTERSTITIAL_ID,
                        ADMOB_LANDSCAPE_REWARDED_VIDEO_ID to HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID,
                        ADMOB_EXIT_NATIVE_ID to HUAWEI_EXIT_NATIVE_ID,
                        ADMOB_TEST_BANNER_ID to HUAWEI_TEST_BANNER_ID,
                        ADMOB_TEST_INTERSTITIAL_ID to HUAWEI_TEST_INTERSTITIAL_ID,
                        ADMOB_TEST_REWARDED_ID to HUAWEI_TEST_REWARDED_ID,
                        ADMOB_TEST_NATIVE_ID to HUAWEI_TEST_NATIVE_ID
                    ),
                "myTarget" to
                    mapOf(
                        ADMOB_BANNER_ID to MY_TARGET_BANNER_SLOT_ID.toString(),
                        ADMOB_BANNER_RADAR_ID to MY_TARGET_RADAR_BANNER_SLOT_ID.toString(),
                        ADMOB_LANDSCAPE_REWARDED_VIDEO_ID to MY_TARGET_REWARDED_SLOT_ID.toString(),
                        ADMOB_EXIT_NATIVE_ID to MY_TARGET_NATIVE_SLOT_ID.toString(),
                        ADMOB_NATIVE_LOCATION_SEARCH_ID to
                            MY_TARGET_NATIVE_LOCATION_SEARCH_ID.toString(),
                        ADMOB_TEST_BANNER_ID to MY_TARGET_TEST_ADAPTIVE_BANNER_SLOT_ID.toString(),
                        ADMOB_TEST_REWARDED_ID to MY_TARGET_TEST_REWARDED_SLOT_ID.toString(),
                        ADMOB_TEST_NATIVE_ID to MY_TARGET_TEST_NATIVE_SLOT_ID.toString()
                    )
            )

        /**
         * Both banner ids share one test banner, and both native ids share one test native id, so
         * under IS_TESTING they resolve to the same network unit.
         */
        val admobUnitIdToTestIdMap: Map<String, String> = mapOf(
            ADMOB_BANNER_ID to ADMOB_TEST_BANNER_ID,
            ADMOB_BANNER_RADAR_ID to ADMOB_TEST_BANNER_ID,
            ADMOB_INTERSTITIAL_ID to ADMOB_TEST_INTERSTITIAL_ID,
            ADMOB_APP_OPEN_ID to ADMOB_TEST_APP_OPEN_ID,
            ADMOB_POST_SPLASH_INTERSTITIAL_ID to ADMOB_TEST_INTERSTITIAL_ID,
            ADMOB_LANDSCAPE_REWARDED_VIDEO_ID to ADMOB_TEST_REWARDED_ID,
            ADMOB_EXIT_NATIVE_ID to ADMOB_TEST_NATIVE_ID,
            ADMOB_NATIVE_LOCATION_SEARCH_ID to ADMOB_TEST_NATIVE_ID
        )

        /**
         * These const values are inlined at compile time, so networkToUnitMap can use them even
         * though they are declared later in the companion.
         */
        const val HUAWEI_BANNER_ID = "YOUR_HUAWEI_BANNER_ID"
        const val HUAWEI_INTERSTITIAL_ID = "YOUR_HUAWEI_INTERSTITIAL_ID"
        const val HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID = "YOUR_HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID"
        const val HUAWEI_EXIT_NATIVE_ID = "YOUR_HUAWEI_EXIT_NATIVE_ID"
        const val HUAWEI_TEST_BANNER_ID = "testw6vs28auh3"
        const val HUAWEI_TEST_INTERSTITIAL_ID = "testb4znbuh3n2"
        const val HUAWEI_TEST_REWARDED_ID = "testx9dtjwj8hp"
        const val HUAWEI_TEST_NATIVE_ID = "testy63txaom86"
    }
}
