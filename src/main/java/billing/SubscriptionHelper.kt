package billing

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Subscription entries of Settings. No elementary subscription is offered by this build; the
 * settings intent opens the store's subscription page for the app.
 */
object SubscriptionHelper {
    @JvmStatic
    fun isElementarySubscriptionOffered(): Boolean = false

    @JvmStatic
    fun createSettingsIntent(context: Context): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=" + context.packageName))
}
