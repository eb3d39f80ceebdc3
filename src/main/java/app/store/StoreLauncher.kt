/*
 * Builds and starts the intents that send the user either to the app's store page or to the in-app
 * full-version offer, choosing by whether the license is subscription based. Public entry points
 * either build an intent with getStoreIntent and start it, or go through openStoreUrl, which falls
 * back to a fixed store-listing URL and then to a toast when no activity can handle the link. Each
 * view intent built here carries FLAG_ACTIVITY_NEW_TASK, so it can be started from a non-Activity
 * context.
 */
package app.store

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AndroidRuntimeException
import android.widget.Toast
import app.activity2.Intents
import app.core2.Analytics
import app.core2.CrashReporter
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel

object StoreLauncher {
    /**
     * Without a subscription license the result views the unlimited store page, and context and
     * source are ignored; with one, it is the offer intent from createStoreIntent.
     */
    @JvmStatic
    fun getStoreIntent(context: Context, source: Int): Intent =
        if (!YoModel.licenseManager.isSubscriptionPowered) createUnlimitedStoreIntent() else createStoreIntent(context, source)

    private fun createUnlimitedStoreIntent(): Intent {
        var intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.data = Uri.parse(StoreUtil.unlimitedStorePageUrl)
        return intent
    }


    private fun createViewIntent(url: String): Intent {
        var intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.data = Uri.parse(url)
        return intent
    }

    @JvmStatic
    fun openStore(context: Context, source: Int) {
        val intent = getStoreIntent(context, source)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // When nothing handles the first intent, the failure is recorded and the fixed
            // store-listing URL is opened instead.
            CrashReporter.recordException(e)

            var intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.example.app&referrer=utm_source%3Dexample_free")
            context.startActivity(intent)
        }
    }

    /**
     * Opens the subscription offer, or the store page when the license is not subscription based.
     */
    @JvmStatic
    fun openUnlimitedStore(context: Context, unlimited: Boolean) {
        // A subscription license shows the offer screen and returns even when starting it fails,
        // so the store page is used only for other licenses.
        if (YoModel.licenseManager.isSubscriptionPowered) {
            val intent = Intents.createFullVersionOfferIntent(context, 0, true, unlimited)
            try {
                context.startActivity(intent)
            } catch (e: AndroidRuntimeException) {
                CrashReporter.recordException(e)
            }

            return
        }
        openStorePage(context)
    }

    @JvmStatic
    fun openStorePage(context: Context) {
        var url = StoreUtil.unlimitedStorePageUrl
        openStoreUrl(context,  url)
    }

    private fun openStoreUrl(context: Context, url: String)
    {
        var intent = createViewIntent(url)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Second attempt, with the fixed store-listing URL; if that also has no handler, only
            // a toast is shown.
            intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.example.app&referrer=utm_source%3Dexample_free")
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(context, "No Activity found to open the store", Toast.LENGTH_SHORT).show()
            }
        }

        // Logged after every call, whether or not any activity was started.
        Analytics.logEvent("click_open_unlimited_in_store", null)
    }

    @JvmStatic
    fun openPlayStorePage(context: Context) {
        var url =  "https://play.google.com/store/apps/details?id=com.example.app&referrer=utm_source%3Dexample_free"
        openStoreUrl(context, url )
    }

    fun createStoreIntent(context: Context, source: Int): Intent =
        Intents.createFullVersionOfferIntent(context, source, false, false)

}
