/*
 * Inflates one card view, wraps it in a view holder whose taps are forwarded to the card listener,
 * and keeps the holder bound to the organizer view model's current landscape state. The view model
 * is taken from the parent fragment, so this fragment has to be hosted as a child fragment. The
 * state listener is added in onCreateView and removed in onDestroyView, and the two nullable
 * fields hold what that removal needs.
 */
package card

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.landscape.ui2.CurrentLandscapeCategoryViewHolder
import app.landscape.ui2.CurrentLandscapeListener
import app.organizer.CurrentLandscapeSectionState
import app.organizer.LandscapeOrganizerViewModel
import rs.lib.mp.event.EventListener
import yo.app.R
import yo.host.ui.landscape.ViewModelFactory

/**
 * The organizer's current-landscape section: the current landscape's card, bound to the organizer
 * view model's current landscape state; taps on the card and its actions go to the card listener.
 */
class CurrentLandscapeFragment : Fragment() {
    /**
     * Read at tap time, so a listener set after the view exists still gets the taps; while it is
     * null, taps are dropped.
     */
    private var cardListener: LandscapeCardListener? = null
    private var organizerViewModel: LandscapeOrganizerViewModel? = null
    /**
     * Kept so onDestroyView can remove the same listener instance that onCreateView added.
     */
    private var stateListener: EventListener<CurrentLandscapeSectionState?>? = null

    fun setCardListener(listener: LandscapeCardListener?) {
        cardListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.current_landscape_category_view_item, container, false)
        val holder = CurrentLandscapeCategoryViewHolder(view, object : CurrentLandscapeListener {
            override fun onLandscapeSelected(code: Int) {
                cardListener?.onCardAction(code)
            }

            override fun onCardClick() {
                // A tap on the card body goes through the same callback as the action codes, with
                // the code 16.
                cardListener?.onCardAction(16)
            }
        })
        // Scoped to the parent fragment, so the view model owned by the parent is shared;
        // requireParentFragment throws when there is no parent.
        val viewModel = ViewModelProviders.of(requireParentFragment(), ViewModelFactory.instance)
            .get(LandscapeOrganizerViewModel::class.java)
        // Null states are skipped, and isAdded stops a bind after the fragment has left its host
        // while the listener is still registered.
        val listener = EventListener<CurrentLandscapeSectionState?> { state: CurrentLandscapeSectionState? ->
            if (state != null && isAdded) holder.bind(state)
        }
        organizerViewModel = viewModel
        stateListener = listener
        viewModel.currentLandscapeState.addListener(listener)
        // Binds whatever state is already there without waiting for a change event.
        viewModel.currentLandscapeState.value?.let { holder.bind(it) }
        return view
    }

    override fun onDestroyView() {
        // Removed before the fields are cleared, or the view model would keep calling into the
        // holder of a destroyed view.
        stateListener?.let { organizerViewModel?.currentLandscapeState?.removeListener(it) }
        stateListener = null
        organizerViewModel = null
        super.onDestroyView()
    }
}
