/*
 * Shows an alert dialog that announces a feature once the delayed launch item launches. The dialog
 * shows the title, summary, caption, button text and a bundled image. If setPhotoData gave package
 * ids that fit the language, Picasso replaces the image with a localized photo. The OK button and
 * the image both call the onDismiss hook before closing. Cancelling calls onCancelled, and every
 * close calls onHidden, so subclasses react through these three hooks. onStop detaches the show
 * listener and cancels a dialog that is still showing.
 */
package app.onboarding

import android.app.AlertDialog
import android.app.Dialog
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.core2.nowMillis
import app.landscape.MainFragment
import app.preload.MainWindowBase
import app.util2.TextUtils2
import com.squareup.picasso.Picasso
import i18n.Strings
import platform.Platform
import yo.app.R

open class NewFeatureDialog(host: StartGuideController): DelayedLaunchItem(host) {
    /**
     * Assigned just before the dialog is shown; stays null until the first launch, so onStop does
     * nothing before then.
     */
    private var dialog: Dialog? = null
    var title: String? = null
    var summary: String? = null
    /**
     * Shown at once and used as Picasso's placeholder while the localized photo loads.
     */
    var imageRes: Int = 0
    var captionText: String = Strings.translate("New")
    var okText: String = Strings.translate("Try")
    private var photoBaseUrl: String? = null
    private var landscapeIds: String? = null
    /**
     * Time of the last show in milliseconds; 0 until the dialog has been shown.
     */
    private var shownAtMillis: Long = 0

    /**
     * Resolves the locale of the photo:
     * 1. the current language if it is listed in the package ids
     * 2. else English if it is listed there
     *
     * Returns null when no package ids are given or none of them fits.
     */
    private fun resolveLocale(): String? {
        // Ukrainian is looked up as "ru". With ids "en,ru": "uk" gives "ru", "de" falls back to
        // "en"; with ids "fr", "de" gives null.
        val current = Strings.getLanguage(checkNotNull(Strings.currentLanguage()))
        var locale: String? = if (current == "uk") "ru" else current

        // Without package ids no locale is resolved, so showDialog keeps the bundled image.
        val packageIds = landscapeIds ?: return null
        // Entries are compared exactly as split, so each one must equal the language code with no
        // spaces around it.
        val ids = packageIds.split(",".toRegex()).toTypedArray()

        if (!TextUtils2.arrayContains(ids, locale)) {
            locale = null
        }

        if (locale == null && TextUtils2.arrayContains(ids, "en")) {
            locale = "en"
        }

        return locale
    }

    /**
     * Casts the host window; a window of another type throws ClassCastException here.
     */
    private val mainWindow get() = window as MainWindowBase
    private val activity
    get() = mainWindow.requireActivity()
    fun setPhotoData(baseUrl: String?, packageIds: String?) {
        this.photoBaseUrl = baseUrl
        this.landscapeIds = packageIds
    }

    override fun onStop() {
        super.onStop()
        // Nothing to do if the dialog was never shown.
        if (dialog == null) return
        dialog!!.setOnShowListener(null)
        // Cancelling a dialog that is still showing fires onCancelled and then, through its
        // dismissal, onHidden.
        if (dialog!!.isShowing) dialog!!.cancel()
    }

    private fun showDialog() {
        val activity = activity
        val builder = AlertDialog.Builder(activity)
        val layout = LayoutInflater.from(activity).inflate(R.layout.new_feature_dialog_layout, null)

        val titleView = layout.findViewById<TextView>(R.id.title)
        titleView.text = title

        val summaryView = layout.findViewById<TextView>(R.id.summary)
        summaryView.text = summary
        // A null summary hides the summary view entirely instead of leaving an empty line.
        val isSummaryEnabled = summary != null
        summaryView.visibility = if (isSummaryEnabled) View.VISIBLE else View.GONE

        val captionView = layout.findViewById<TextView>(R.id.caption_text)
        captionView.visibility = View.VISIBLE
        captionView.text = captionText

        builder.setView(layout)

        // Back press or an outside touch cancels, which calls onCancelled and then onHidden but
        // not onDismiss.
        builder.setCancelable(true)
        val alertDialog = builder.create()

        val startButton = layout.findViewById<Button>(R.id.ok_button)

        startButton.text = okText
        // OK runs the onDismiss hook first; the dismiss that follows then triggers onHidden.
        startButton.setOnClickListener {
            dismissDialog()
            alertDialog.dismiss()
        }

        val imageView = layout.findViewById<ImageView>(R.id.image)
        // The bundled drawable is set before any network load, so the image is never blank while
        // the photo loads or when no locale fits.
        var drawable = ResourcesCompat.getDrawable(mainWindow.fragment.resources, imageRes, null)
        imageView.setImageDrawable(drawable)
        var locale = resolveLocale()
        if (locale != null) {
            // With locale "en" the URL is the base URL followed by "/en.jpg".
            var imageUrl = "$photoBaseUrl/$locale.jpg"
            Picasso.get().load(imageUrl).fit().placeholder(imageRes).into(imageView)
        }

        val orientation = (mainWindow.fragment as MainFragment).resources.configuration.orientation
        // The image is hidden only in landscape orientation with the feature flag enabled; in
        // every other case it shows.
        imageView.visibility =
            if (orientation == Configuration.ORIENTATION_PORTRAIT || !Platform.FeatureFlags.isEnabled) View.VISIBLE else View.GONE
        imageView.setOnClickListener {
            dismissDialog()
            alertDialog.dismiss()
        }
        alertDialog.setOnCancelListener({ onCancelled() })
        alertDialog.setOnDismissListener({ onDialogHidden() })

        // Both fields are set before show so onStop and isRecentlyShown see this dialog.
        dialog = alertDialog
        shownAtMillis = nowMillis()
        alertDialog.show()
    }

    private fun dismissDialog() {
        onDismiss()
    }

    private fun onDialogHidden() {
        onHidden()
    }

    open fun onDismiss() {
        // override
    }

    protected open fun onCancelled() {
        // override
    }

    protected open fun onHidden() {
        // override
    }

    /**
     * Returns true when more than 2000 ms have passed since the last show, and also before any
     * show because shownAtMillis is 0. Shown at 10000 and asked at 11500, the difference is 1500,
     * so it returns false.
     */
    fun isRecentlyShown(): Boolean {
        return nowMillis() - shownAtMillis > 2000L
    }

    /**
     * Each launch builds a new dialog from the current field values.
     */
    override fun onLaunch() {
        showDialog()
    }
}
