/*
 * Fills a card's container with the landscape's likes count and its like and dislike buttons,
 * driven by ServerInfoViewModel. create packs the serialized item into the arguments, and onCreate
 * hands them to the view model. onCreate also hooks the view model's loaded and liked listeners,
 * which set the loading and voting flags and then redraw. setContainer can come before or after
 * those events, because update does nothing until a container is set and redraws everything from
 * the view model each time. onDestroy cancels the view model's requests and drops the container.
 */
package app.cover

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.landscape.info.ServerInfoViewModel
import app.organizer.LandscapeViewItem
import app.state3.TriState
import app.util2.PropertyBag
import app.util4.toMap
import i18n.Strings
import ui.ViewUtils
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The landscape card's server info of a native or remote landscape: its likes, with the like and
 * dislike votes. It has no view of its own; the card hands it the container to fill.
 */
class ServerInfoFragment : Fragment() {
    private lateinit var viewModel: ServerInfoViewModel
    private var container: ViewGroup? = null
    private var loading = false
    private var voting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(ServerInfoViewModel::class.java)
        // While a state is state 1 its flag stays set, so update shows the progress view and, for
        // a vote, disables both buttons.
        viewModel.loadedListener = { state: TriState -> loading = state.isState1; update() }
        viewModel.likedListener = { state: TriState -> voting = state.isState1; update() }
        viewModel.applyArgs(PropertyBag(requireArguments().toMap()))
    }

    fun setContainer(container: ViewGroup) {
        this.container = container
        container.findViewById<View>(R.id.like_button).setOnClickListener { vote(true) }
        container.findViewById<View>(R.id.dislike_button).setOnClickListener { vote(false) }
        update()
    }

    private fun vote(like: Boolean) {
        // Taps while a vote is in progress are dropped.
        if (voting) return
        viewModel.sendLikeVote(like)
    }

    private fun update() {
        val root = container ?: return
        val info = viewModel.landscapeItem.info
        // With no info or no server info, the count shows as 0.
        val likes = info?.serverInfo?.likesCount ?: 0L
        root.findViewById<TextView>(R.id.likes_count).text = Strings.format("Likes: {0}", likes)
        val like = root.findViewById<TextView>(R.id.like_button)
        val dislike = root.findViewById<TextView>(R.id.dislike_button)
        like.text = Strings.get("Like")
        dislike.text = Strings.get("Dislike")
        like.isSelected = info?.likeStatus == LandscapeInfo.LikeStatus.LIKED
        dislike.isSelected = info?.likeStatus == LandscapeInfo.LikeStatus.DISLIKED
        like.isEnabled = !voting
        dislike.isEnabled = !voting
        ViewUtils.setVisible(root.findViewById(R.id.server_info_progress), loading || voting)
    }

    override fun onDestroy() {
        viewModel.cancelRequests()
        container = null
        super.onDestroy()
    }

    companion object {
        fun create(item: LandscapeViewItem): ServerInfoFragment {
            val fragment = ServerInfoFragment()
            val args = Bundle()
            args.putString("item", item.serialize())
            fragment.arguments = args
            return fragment
        }
    }
}
