/*
 * Builds and shows a dialog that offers a paid feature through a store purchase, an optional
 * trial, an optional rewarded video, and a "not now" link. The caller sets the public properties
 * first and then calls show, which inflates the layout and sets up each section from those values.
 * createRewardController must be called before show for the video button to play an ad; without
 * it, that button opens the feature directly. The callback given to show runs from the Try
 * buttons, the fallback video button, or a finished reward. On dismiss the reward controller is
 * disposed and events dispatches null; on cancel dismissCallback runs.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import ads.LoadStatus
import ads.RewardController
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.event.Signal
import app.store.StoreLauncher
import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso
import i18n.Strings
import platform.Platform
import rs.lib.mp.color.ColorUtil
import rs.lib.mp.event.EventListener
import util.ArrayUtil
import yo.app.R

class PaidFeatureDialog(
    private val fragment: Fragment,
    val title: String? = null,
    val summary: String? = null,
    val productId: Int
) {
    /**
     * -1 means no bundled image, which hides the image view and skips its store click handler.
     */
    var imageResource = -1
    var imageBaseUrl: String? = null
    /**
     * Comma-separated language codes for which a remote image named "<code>.jpg" exists under
     * imageBaseUrl.
     */
    var languages: String? = null
    var fullVersionDescription: String? = null
    var fullVersionButtonText = Strings.get("Get Full Version")
    var notNowVisible = true
    var notNowText: String? = null
    /**
     * 0 hides the trial box; 1 shows "Final day" with highlighted colours; any other value shows
     * the count.
     */
    var trialDaysLeft = 0
    var rewardText: String? = null
    var rewardEnabled = true
    var cancelable = true
    var onResultCallback: ((status: LoadStatus) -> Unit)? = null
    var dismissCallback: Runnable? = null
    val events = Signal<Any?>()
    private var rewardController: RewardController? = null
    var fullVersionVisible = true
    /**
     * The default cancels the dialog, which runs dismissCallback through the cancel listener and
     * then the dismiss handling.
     */
    var notNowCallback: () -> Unit = {
        dialog.cancel()
    }
    /**
     * Set only by show; onRewardFinished and the Try buttons call it, so they depend on show
     * having run.
     */
    private lateinit var openFeatureCallback: () -> Unit
    /**
     * Assigned in show, so the default notNowCallback and onRewardFinished must not run before
     * show.
     */
    lateinit var dialog: Dialog

    /**
     * Needs the fragment attached, since activity calls requireActivity. Every finish event goes
     * to onRewardFinished, which disposes this controller.
     */
    fun createRewardController() {
        val rewardController = RewardController(activity)
        rewardController.finishEvent.add(EventListener<RewardController.FinishEvent> { event -> onRewardFinished(event.status) })
        this.rewardController = rewardController

    }

    fun show(openFeatureCallback: () -> Unit) {
        this.openFeatureCallback = openFeatureCallback
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.paid_feature_dialog_layout, null) as View
        val orientation = activity.resources.configuration.orientation
        val portrait = orientation == Configuration.ORIENTATION_PORTRAIT

        // The app-name box appears only when rewards are disabled, so it and the reward box are
        // never visible together.
        dialogView.findViewById<View>(R.id.yowindow_box).visibility = if (rewardEnabled) View.GONE else View.VISIBLE
        if (!rewardEnabled) dialogView.findViewById<TextView>(R.id.app_name).text = Strings.get("YoWindow Weather")

        dialogView.findViewById<TextView>(R.id.title).let {
            it.visibility = if (title != null) View.VISIBLE else View.GONE
            if (title != null) it.text = title
        }

        dialogView.findViewById<TextView>(R.id.summary).let {
            // The summary is hidden on phones in landscape; tablets show it in both orientations.
            it.visibility = if (summary != null && (portrait || !Platform.isPhone())) View.VISIBLE else View.GONE
            if (summary != null) it.text = summary
        }

        dialogView.findViewById<TextView>(R.id.full_version_description).let {
            val text = fullVersionDescription?:Strings.get("Remove limitations")
            it.visibility = View.GONE
            it.text = text
        }


        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogView).setCancelable(cancelable)
        // The dialog is created before the buttons are wired, so their handlers and the default
        // notNowCallback can reach it through the lateinit field.
        dialog = builder.create()
        dialog.setOnDismissListener(onDismissListener)
        dialog.setOnCancelListener(onCancelListener)

        dialogView.findViewById<Button>(R.id.add_button).let {
            (it as MaterialButton).text = fullVersionButtonText
            it.setOnClickListener {
                // Opening the store leaves the dialog open.
                StoreLauncher.openStore(activity, productId)
            }
        }

        dialogView.findViewById<ImageView>(R.id.image).let { image ->
            if (imageResource != -1) {
                image.setImageDrawable(ContextCompat.getDrawable(activity, imageResource))
                image.setOnClickListener { StoreLauncher.openStore(activity, productId) }
            }
            image.visibility = if (imageResource != -1 && (portrait || !Platform.isPhone())) View.VISIBLE else View.GONE
            // Ukrainian is matched against the "ru" image, so "uk" with languages "en,ru" loads
            // "$imageBaseUrl/ru.jpg".
            var lang: String = Strings.getLanguage(checkNotNull(Strings.getLocale()))
            if (lang == "uk") lang = "ru"
            var imageLang: String? = null
            if (languages != null) {
                // For example, languages "en,de" with locale "fr" falls back to "en" and loads
                // "$imageBaseUrl/en.jpg"; with languages "de" nothing remote is loaded and the
                // bundled image stays.
                val imageLangs: Array<String> = Regex(",").split(languages!!, 0).toTypedArray()
                imageLang = if (ArrayUtil.contains(imageLangs, lang)) lang else null
                if (imageLang == null && ArrayUtil.contains(imageLangs, "en")) imageLang = "en"
            }
            if (imageLang != null) {
                val imageUrl = "$imageBaseUrl/$imageLang.jpg"
                // The bundled resource acts as the placeholder while Picasso loads, and fit()
                // scales the download to the view's size.
                Picasso.get().load(imageUrl).fit().placeholder(imageResource).into(image)
            }
        }

        // Any non-zero count, not only a positive one, counts as a trial.
        val isTrial = trialDaysLeft != 0
        dialogView.findViewById<View>(R.id.trial_box).visibility = if (isTrial) View.VISIBLE else View.GONE
        if (isTrial) {
            val trialText = dialogView.findViewById<TextView>(R.id.trial_days_left_notice)
            val text: String
            if (trialDaysLeft == 1) {
                text = Strings.get("Final day")
                trialText.setBackgroundColor(ColorUtil.withAlpha(0xaf1900))
                trialText.setTextColor(0xffffffff.toInt())
            } else {
                text = Strings.get("Days left:") + " " + trialDaysLeft
            }
            trialText.text = text
            dialogView.findViewById<Button>(R.id.try_button).let { tryButton ->
                tryButton.text = Strings.get("Try")
                tryButton.setOnClickListener {
                    // The feature opens first; dismiss then runs onDismiss, which disposes any
                    // reward controller and fires events.
                    openFeatureCallback()
                    dialog.dismiss()
                }
            }
        }

        // Null when rewards are disabled, so the reward section below is skipped entirely.
        val rewardBox = dialogView.findViewById<View>(R.id.reward_box).let {
            it.visibility = if (rewardEnabled) View.VISIBLE else View.GONE
            if (rewardEnabled) {
                it
            } else null
        }

        var showReward = false
        rewardBox?.let {
            // A trial hides the reward offer, so the Try button and the video offer never show at
            // once.
            showReward = !isTrial
            it.visibility = if (showReward) View.VISIBLE else View.GONE

            if (showReward) {
                dialogView.findViewById<TextView>(R.id.watch_reward_text).let {
                    val rewardText = rewardText?:Strings.get("Watch a short video to unlock the feature")
                    val adVisible = rewardController != null
                    // Without a controller the explanatory text is hidden, and the button below
                    // becomes a plain Try.
                    it.visibility = if (adVisible) View.VISIBLE else View.GONE
                    it.text = rewardText
                }

                dialogView.findViewById<Button>(R.id.watch_reward_video).let {
                    val rewardController = rewardController
                    // Checked once, when the dialog is built; a controller created later does not
                    // change this button.
                    val adVisible = rewardController != null
                    with(it as MaterialButton) {
                        text = if (adVisible) Strings.watchVideoLabel() else Strings.get("Try")
                        if (adVisible) {
                            setIcon(ContextCompat.getDrawable(activity, R.drawable.ic_play_circle_outline_white_24dp))
                        }
                    }
                    it.setOnClickListener {
                        if (adVisible) {
                            startRewardVideo()
                        } else {
                            openFeatureCallback()
                            dialog.dismiss()
                        }
                    }
                }
            }
        }


        val notNowText = notNowText?: Strings.get("Not now")
        val ss = SpannableString(notNowText)
        // Underlines the whole label, so it reads as a link.
        ss.setSpan(UnderlineSpan(), 0, ss.length, 0)

        dialogView.findViewById<TextView>(R.id.not_now).let {
            it.visibility = if (notNowVisible) View.VISIBLE else View.GONE
            it.text = ss
            it.setOnClickListener {
                notNowCallback()
            }
        }

        // Touching outside closes the dialog only when cancelable is true, matching setCancelable
        // above.
        dialog.setCanceledOnTouchOutside(cancelable)
        dialog.show()
    }

    private fun startRewardVideo() {
        // Reached only when a controller existed at show time; onRewardFinished nulls it
        // afterwards.
        checkNotNull(rewardController).show()
    }

    private fun onRewardFinished(status: LoadStatus) {
        // Every state except 6 opens the feature, and onResultCallback gets the status either way.
        if (status.state != 6) openFeatureCallback()
        onResultCallback?.let { it(status) }
        checkNotNull(rewardController).dispose()
        // Nulling the controller before dismiss means onDismiss finds nothing left to dispose.
        rewardController = null
        dialog.dismiss()
    }

    /**
     * requireActivity throws if the fragment is detached, so every member that uses activity needs
     * an attached fragment.
     */
    private val activity: FragmentActivity
        get() = fragment.requireActivity()

    private val onDismissListener = DialogInterface.OnDismissListener { onDismiss() }
    private val onCancelListener = DialogInterface.OnCancelListener { dismissCallback?.run() }

    private fun onDismiss() {
        rewardController?.dispose()
        rewardController = null
        events.dispatch(null)
    }
}
