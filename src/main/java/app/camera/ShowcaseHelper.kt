/*
 * Builds a tutorial overlay that highlights one view in the app's accent colour with a translated
 * hint about creating a landscape from a photo. A touch on the overlay or on the target dismisses
 * it, and the caller's callback runs on dismissal.
 */
package app.camera

import android.app.Activity
import android.view.View
import androidx.core.content.ContextCompat
import yo.app.R.color as ColorIds
import app.util4.DisplayUtils
import i18n.Strings
import uk.co.deanwild.materialshowcaseview.IShowcaseListener
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

object ShowcaseHelper {
    @JvmStatic
    fun showShowcase(activity: Activity, target: View, onDismiss: () -> Unit): MaterialShowcaseView {
        val showcaseColor: Int = ContextCompat.getColor(activity, ColorIds.accent)
        val showcase: MaterialShowcaseView = MaterialShowcaseView.Builder(activity)
            .setTarget(target)
            .setContentText(Strings.translate("Create landscape from your photo"))
            .setMaskColour(showcaseColor)
            .setDismissOnTouch(true)
            .setTargetTouchable(true)
            .setDismissOnTargetTouch(true)
            .setShapePadding(DisplayUtils.dpToPx(activity, 48) / 2)
            .setListener(object : IShowcaseListener {
                // Nothing happens on display; only dismissal is reported to the caller.
                override fun onShowcaseDisplayed(showcaseView: MaterialShowcaseView) {
                }

                override fun onShowcaseDismissed(showcaseView: MaterialShowcaseView) {
                    onDismiss()
                }
            })
            .build()
        return showcase
    }
}
