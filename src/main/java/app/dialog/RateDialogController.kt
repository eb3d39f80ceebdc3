/*
 * Shows the rate-the-app dialog for the main fragment and sends the user to an app review or to
 * support. The UNLIMITED edition skips the dialog and asks for a review at once. Otherwise a
 * custom layout is shown, with a star bar only when the remote config flag "five_star_trick" is
 * set. Showing the dialog starts a timer constructed with 2000 ms; its changeEvent stores the seen
 * time through RateSeenListener. Cancelling the dialog stops that timer, and stop() also detaches
 * the listener, so the owner should call stop when it goes away.
 */
package app.dialog

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.core2.Analytics
import app.landscape.MainFragment
import app.time.DateTimeUtil
import app.time.DelayTimer
import i18n.Strings
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.activity.MainActivity
import yo.app.R
import yo.lib.mp.model.Edition
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

internal class RateDialogController(private val fragment: MainFragment) : DialogInterface.OnClickListener {
    private lateinit var dialog: AlertDialog
    private val timer = DelayTimer(2000L)
    /**
     * Lowest star rating that counts as positive; setRatingThreshold changes it.
     */
    private var minRating = 4
    private val seenListener: EventListener<Event> = RateSeenListener()

    init {
        this.timer.changeEvent.add(this.seenListener)
    }

    /**
     * Stores the current time as the moment the rate prompt was seen.
     */
    internal class RateSeenListener : EventListener<Event> {
        override fun onEvent(event: Event) {
            GeneralOptions.rateSeenGmt = DateTimeUtil.now()
        }
    }

    private fun onRatingSubmitted(rating: Float) {
        // A rating of 0 counts as positive, so it also reaches the review flow. With the default
        // threshold of 4, a rating of 4 or 5 requests a review, while 3 opens support.
        if (rating == 0f || rating >= this.minRating) {
            GeneralOptions.rateClickedGmt = DateTimeUtil.now()
            this.fragment.requestAppReview()
        } else {
            this.fragment.supportController.open()
        }
        this.dialog.dismiss()
        // The seen time is stored on every vote, whichever way the vote went.
        GeneralOptions.rateSeenGmt = DateTimeUtil.now()
    }

    fun stop() {
        this.timer.changeEvent.remove(this.seenListener)
        this.timer.stop()
    }

    @SuppressLint("InflateParams")
    fun show() {
        var showRatingBar = false
        // Compared by identity, so only the UNLIMITED instance itself skips the dialog.
        if (YoModel.edition === Edition.UNLIMITED) {
            fragment.requestAppReview()
            return
        }
        Analytics.sendEvent("show_rate_five_star", null)
        if (YoModel.remoteConfig.getBoolean("five_star_trick")) {
            showRatingBar = true
        }
        val builder = AlertDialog.Builder(this.getActivity())
        val layout = View.inflate(this.getActivity(), R.layout.five_star_dialog_layout, null)
        layout.findViewById<TextView>(R.id.title).text = Strings.get("Rate YoWindow")
        val ratingBar = layout.findViewById<RatingBar>(R.id.ratingBar)

        if (showRatingBar) {
            ratingBar.visibility = View.VISIBLE
        } else {
            ratingBar.visibility = View.GONE
        }
        layout.findViewById<TextView>(R.id.text_thanks).text = Strings.get("Thank you!") + " :-)"
        val button = layout.findViewById<Button>(R.id.rate_button)
        button.text = Strings.get("Vote!")
        // With the star bar shown, hidden until the user changes the rating, so a vote always
        // carries a chosen value; without the bar it is shown at once.
        button.visibility = if (showRatingBar) View.GONE else View.VISIBLE

        button.setOnClickListener { view -> onVoteClicked(this, ratingBar, view) }
        // Any change makes the Vote button visible, whether or not the user made it.
        ratingBar.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { ratingBar, rating, fromUser -> onRatingChanged(button, ratingBar, rating, fromUser) }
        builder.setView(layout)
        // A cancel stops the timer, so its seen-time write does not happen if the dialog is
        // cancelled within the delay.
        builder.setOnCancelListener { di -> onCancel(this, di) }
        this.dialog = builder.create()
        this.dialog.show()
        // Started only after the dialog is shown, so the delay runs from when the user can see it.
        this.timer.start()
    }

    fun setRatingThreshold(rating: Int) {
        this.minRating = rating
    }

    companion object {

        private fun onVoteClicked(controller: RateDialogController, ratingBar: RatingBar, view: View?) {
            controller.onRatingSubmitted(ratingBar.rating)
            // onRatingSubmitted has already dismissed the dialog, so this second call finds it
            // closed.
            controller.dialog.dismiss()
        }

        private fun onRatingChanged(button: Button, ratingBar: RatingBar?, rating: Float, fromUser: Boolean) {
            button.visibility = View.VISIBLE
        }

        private fun onCancel(controller: RateDialogController, di: DialogInterface?) {
            controller.timer.stop()
        }
    }

    private fun getActivity(): MainActivity {
        return this.fragment.getMainActivity()
    }

    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        this.dialog.dismiss()
    }
}
