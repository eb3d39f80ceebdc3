/*
 * Shows one category of landscapes as a grid and turns events from LandscapeCategoryViewModel into
 * views, dialogs and started activities. doCreateView builds the toolbar and list, then subscribes
 * to the view model's busy, items, per-item state, action mode, request and dialog events, and
 * sets up the thumbnail loader. onViewCreated then passes the fragment arguments to
 * viewModel.load. Each request is started for result under its own code, and onActivityResult
 * wraps the reply in a ResultBuilder and hands it back to the view model. onCreate must run before
 * doCreateView, because doCreateView sets a callback on the action mode controller that onCreate
 * creates.
 */
package landscape.category

import app.landscape.ui2.ActionModeCallback
import app.landscape.ui2.ActionModeStateUiController
import app.landscape.ui2.BackButtonClickListener
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.BaseFragment
import app.util4.toBundle
import app.util4.toMap
import cache.LandscapeCache
import coverimage.CoverLayout
import platform.FeatureFlags
import app.callback2.ImageRequestListener
import app.callback2.LandscapeViewHolder
import app.core2.logDebug
import app.organizer.LandscapeItemState
import app.organizer.LandscapeViewItem
import app.util2.PropertyBag
import app.state3.AlertInfo
import app.state3.ResultBuilder
import app.state3.ResultSnapshot
import codes.ResultCodes
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.toListener
import rs.lib.mp.pixi.Point2
import app.state2.AppServices
import app.sharing.createShareBundle
import app.sharing.createShareIntent
import i18n.Strings
import app.image.ImageViewThumbnailLoader
import app.util3.Utils
import viewmodel.LandscapeCategoryViewModel
import ui.ViewUtils
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class LandscapeCategoryItemsFragment : BaseFragment() {
    private lateinit var progress: ProgressBar
    private lateinit var list: RecyclerView
    /**
     * Computed on first use, once a context is attached. The value from getColumnCount is used as
     * both the width and the height of each thumbnail cell, and as the size the loader requests.
     */
    private val thumbnailSize by lazy { CoverLayout.getColumnCount(requireContext()) }
    private lateinit var viewModel: LandscapeCategoryViewModel
    /**
     * Created in onCreate; because it is lateinit, any access before onCreate throws.
     */
    private lateinit var myActionModelStatUiController: ActionModeStateUiController
    private lateinit var thumbnailLoader: ImageViewThumbnailLoader

    init {
        logTag = "LandscapeOrganizer::LandscapeCategoryItemsFragment"
    }

    /**
     * Each request code is passed unchanged to startActivityForResult, so the reply reaches
     * onActivityResult with the same requestCode and the view model can match it to its request.
     */
    private fun handleRequest(request: ResultSnapshot) {
        when (request.code) {
            RQ_OPEN_CARD -> {
                // The feature flag chooses between the dialog-style card activity and the full
                // card activity; both receive the request bundle as extras.
                val intent = if (FeatureFlags.isCardDialogEnabled) {
                    Intent(activity, LandscapeCardDialogActivity::class.java)
                } else Intent(activity, LandscapeCardActivity::class.java)
                intent.putExtras(toBundle(checkNotNull(request.bundle).values))
                startActivityForResult(intent, request.code)
            }
            RQ_SHARE_LANDSCAPE -> {
                // The request needs a bundle and a known landscapeId; if either lookup yields
                // null, checkNotNull throws IllegalStateException.
                val info = checkNotNull(LandscapeInfoCollection.get(checkNotNull(request.bundle).getStringOr("landscapeId", "")))
                val shareBundle = createShareBundle(requireContext(), info, AppServices.fileProviderAuthority)
                val shareIntent = createShareIntent(shareBundle)
                startActivityForResult(shareIntent, request.code)
            }
            else -> {
                // For any other code no activity is started; the exception goes to
                // Utils.rethrowDebug instead.
                Utils.rethrowDebug(Exception("Unknown request code"))
            }
        }
    }

    /**
     * The dialog appears only for a non-null info whose isVisible is true. Only "Yes" calls the
     * view model; "No" and cancelling make no call.
     */
    private fun showConfirmDialog(info: AlertInfo?) {
        if (info == null || !info.isVisible) return
        with(AlertDialog.Builder(activity)) {
            setMessage(info.message)
            // add a button
            setPositiveButton(Strings.get("Yes")) { _, _ -> viewModel.confirmRemoval() }
            setNegativeButton(Strings.get("No")) { _, _ -> }
            // create and show the alert dialog
            val dialog = create()
            dialog.setOnCancelListener { }
            dialog.show()
        }
    }

    /**
     * updated is checked first, so if both flags are set only notifyItemChanged runs and the cache
     * is not released. For a removal at index 3, the item's cache entry is released first, then
     * notifyItemRemoved(3) shifts the later rows up by one.
     */
    private fun onItemStateChanged(e: LandscapeItemState?) {
        checkNotNull(e)
        logDebug(TAG, "onItemStateChange: ${e.index}, updated=${e.updated}, removed=${e.removed}")
        if (e.updated) {
            list.adapter?.notifyItemChanged(e.index)
        } else if (e.removed) {
            LandscapeCache.release(e.item)
            list.adapter?.notifyItemRemoved(e.index)
        }
    }


    /**
     * Replaces the whole list and rebinds every row, refreshes the activity title from the view
     * model, then replays the layout animation.
     */
    private fun updateItems(items: List<LandscapeViewItem>) {
        requireActivity().title = viewModel.title()
        // The cast relies on doCreateView having installed an ItemAdapter.
        val adapter = list.adapter as ItemAdapter
        adapter.setItems(items)
        adapter.notifyDataSetChanged()
        list.scheduleLayoutAnimation()
    }

    override fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.landscape_category_items_fragment, container, false)
        val containerActivity = checkNotNull(activity as AppCompatActivity?)

        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        containerActivity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(BackButtonClickListener(containerActivity))
        containerActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        containerActivity.title = Strings.get("Landscapes")

        progress = view.findViewById(R.id.progress)
        list = view.findViewById(R.id.list)
        // A zero change duration stops rows from cross-fading each time a thumbnail-ready event
        // calls notifyItemChanged.
        list.itemAnimator?.changeDuration = 0
        list.visibility = View.VISIBLE
        // Starts empty until itemsEvent delivers the first list.
        list.adapter = ItemAdapter(emptyList())
        val cellSize = CoverLayout.getCellSize(containerActivity)
        // The grid's span count comes from CoverLayout.getCellSize.
        list.layoutManager = GridLayoutManager(activity, cellSize, RecyclerView.VERTICAL, false)

        // The model is scoped to this fragment, but the listeners below are added again each time
        // the view is created.
        viewModel = ViewModelProviders.of(this).get(LandscapeCategoryViewModel::class.java)
        viewModel.busyEvent().addListener(object : EventListener<Boolean> {
            override fun onEvent(value: Boolean?) {
                val visible = checkNotNull(value)
                ViewUtils.setVisible(progress, visible)
            }
        })

        viewModel.itemsEvent().addListener(object : EventListener<List<LandscapeViewItem>> {
            override fun onEvent(value: List<LandscapeViewItem>?) {
                updateItems(checkNotNull(value))
            }
        })
        viewModel.stateChanges.addListener(toListener { e -> onItemStateChanged(e) })
        viewModel.actionModeChanges.addListener(toListener { e -> myActionModelStatUiController.onActionModeStateChanged(checkNotNull(e)) })
        viewModel.requests.addListener(toListener { request -> handleRequest(checkNotNull(request)) })
        viewModel.dialogs.addFunction { info -> showConfirmDialog(info) }

        // Relays the chosen action index and the end of action mode to the view model.
        myActionModelStatUiController.callback = (object : ActionModeCallback {
            override fun onActionSelected(index: Int) {
                viewModel.performAction(index)
            }

            override fun onActionModeFinished() {
                viewModel.onActionModeFinished()
            }
        })
        thumbnailLoader = ImageViewThumbnailLoader(requireActivity())
        // Requests square thumbnails: a thumbnailSize of 200 gives Point2(200f, 200f).
        thumbnailLoader.setThumbnailSize(Point2(thumbnailSize.toFloat(), thumbnailSize.toFloat()))
        // When a thumbnail is ready, only the row at its index is rebound.
        thumbnailLoader.readyEvent.addListener(toListener { e ->
            val index = checkNotNull(e).index
            list.adapter?.notifyItemChanged(index)
        })
        return view
    }

    /**
     * resultCode is mapped through ResultCodes.fromInt. Extras become a PropertyBag, and an empty
     * one is used when there is no intent or no extras, so the view model always receives a
     * bundle.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val result = ResultBuilder(requestCode, ResultCodes.fromInt(resultCode))
        val extras = data?.extras
        result.bundle = if (extras != null) PropertyBag(extras.toMap()) else PropertyBag()
        viewModel.handleResult(result)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // The cast requires the host to be an AppCompatActivity.
        myActionModelStatUiController = ActionModeStateUiController(this.requireActivity() as AppCompatActivity)
    }

    override fun onDestroyView() {
        // The view model is notified before the base class tears down the view.
        viewModel.onViewDestroyed()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireArguments throws if the fragment was created without arguments.
        val args = requireArguments()
        val bundle = PropertyBag(args.toMap())

        viewModel.load(bundle)

    }

    override fun doDestroy() {
        // Runs on destroy, after the view is gone: the action mode callback is detached and the
        // thumbnail loader is disposed.
        myActionModelStatUiController.clearCallback()
        thumbnailLoader.dispose(false)
        super.doDestroy()
    }

    override fun onBackPressed(): Boolean {
        // The view model's boolean is returned as is, as the answer to whether the back press was
        // handled.
        return viewModel.onBackPressed()
    }

    /**
     * Declared as an inner class so it can reach viewModel, thumbnailSize and thumbnailLoader.
     */
    inner class ItemAdapter(private var items: List<LandscapeViewItem>) : RecyclerView.Adapter<LandscapeViewHolder>() {
        /**
         * Every view holder shares one listener, created when the first holder is made.
         */
        private val listener by lazy { ItemListener() }

        /**
         * Does not notify the list itself; the caller (updateItems) must call
         * notifyDataSetChanged.
         */
        fun setItems(items: List<LandscapeViewItem>) {
            this.items = items
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LandscapeViewHolder {
            val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.landscape_organizer_landscape_item, parent, false)
            val thumbnailContainer = view.findViewById<View>(R.id.thumbnail_section)
            val layoutParams = thumbnailContainer.layoutParams
            // Makes each thumbnail section a square of thumbnailSize.
            layoutParams.width = thumbnailSize
            layoutParams.height = thumbnailSize
            return LandscapeViewHolder(view, listener)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: LandscapeViewHolder, position: Int) {
            // Passes viewModel.currentState() as it is at bind time, so a row shows a new state
            // only after it is rebound.
            holder.bindItem(position, viewModel.currentState(), items[position])
        }

        /**
         * Passes each holder's image calls through: preload and cache checks go to the view model,
         * and loading goes to the thumbnail loader.
         */
        inner class ItemListener : ImageRequestListener {
            override fun onPreload(index: Int, item: LandscapeViewItem) {
                viewModel.onItemPreload(index, item)
            }

            override fun isCached(index: Int, item: LandscapeViewItem): Boolean {
                return viewModel.isItemCached(index, item)
            }

            override fun loadInto(index: Int, item: LandscapeViewItem, thumbnail: ImageView) {
                thumbnailLoader.loadInto(index, item, thumbnail)
            }

            override fun cancel(item: LandscapeViewItem) {
                // Picasso drops an image view's earlier request when it loads a new one into it.
            }

        }
    }

    companion object {
        private const val TAG = "LandscapeOrganizer::LandscapeCategoryItemsFragment"
        /**
         * Request codes matched in handleRequest, and the values returned as requestCode to
         * onActivityResult.
         */
        private const val RQ_OPEN_CARD = 1
        private const val RQ_SHARE_LANDSCAPE = 2
    }
}
