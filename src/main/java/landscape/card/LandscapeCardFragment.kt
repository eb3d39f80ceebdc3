/*
 * Shows one landscape's card as a single vertical RecyclerView whose ConcatAdapter stacks a
 * header, the comments, a footer that reports comment loading and offers retry, and filler
 * placeholders. The header row is inflated by its adapter and handed back through
 * onHeaderViewBound, which wires the toolbar, the cover or thumbnail, the sign-in buttons, comment
 * editing and the location binding. Most view getters search inside headerView, so they only work
 * once the header is bound. LandscapeCardViewModel pushes state through LiveData and callbacks,
 * while cover, comments and sign-in each have their own view model. Sharing waits on sharePending
 * until the cover and the manifest are loaded.
 */
package landscape.card

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import ads.RewardController as RewardedVideoController
import ads.LoadStatus as RewardedVideoResult
import androidutil.BundleConverter
import app.util4.DrawableUtils
import androidutil.MapConverter
import androidutil.ToastUtils
import core.AppHolder
import app.activity.BaseFragment
import coverimage.CoverLayout
import cardui.MenuStyle
import app.cover.CoverFragment
import app.cover.FooterAdapter
import app.cover.ErrorViewHolder
import app.cover.PlaceholderViewAdapter
import app.cover.ServerInfoFragment
import app.cover.ShareController
import app.cover.ShareHeaderAdapter
import app.cover.ShareHeaderHolder
import app.listener.MessageAdapter
import app.comments.viewmodel.CommentsViewModel
import app.comments.viewmodel.LogEntry
import app.comments.viewmodel.SignInViewModel
import app.signin.SignInClient
import comments.CommentEditFragment
import comments.CommentsAdapter
import comments.CommentsFragment2 as CommentsFragment
import comments.CommentFragment as ReplyFragment
import core.BuildInfo
import app.core2.CrashReporter
import log.Logger
import app.util2.PropertyBag
import platform.Platform as Device
import app.choice.ChoiceDialog
import app.choice.ChoiceListAdapter
import dialogs.InputDialog
import fragments.FragmentUtils
import i18n.Strings
import intent.IntentHelper
import app.organizer.ActionModeState
import app.organizer.LandscapeViewItem
import app.organizer.LocationFilterState as PropertyState
import app.landscape.MenuItem2
import popup.PopupMenuAdapter
import popup.PopupMenuDialogs
import app.sharing.createShareBundle
import app.sharing.createShareIntent
import app.state2.AppServices
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventListeners
import rs.lib.mp.pixi.Point2
import selection.SelectionDialogs
import app.state3.ActivityResultData
import app.state3.ToggleState as ItemState
import app.state3.MessageInfo
import app.state3.AlertInfo
import app.state3.CodedTitle as OptionItem
import app.state3.RequestStatus
import app.state3.ResultSnapshot
import app.state3.CheckBoxItem as ToggleItemState
import app.store.StoreLauncher
import app.image.BitmapThumbnailLoader
import app.landscape.info.CoverViewModel
import app.landscape.info.LandscapeCardViewModel
import ui.ViewUtils

import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.android.view.BottomPaddingDecoration
import yo.lib.android.view.ProgressView
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.view.PropertyView
import yo.lib.view.YoSwitch

/**
 * Setup is spread over four points: onCreate wires the view models, doCreateView builds the
 * recycler and its adapters, onViewCreated adds the child fragments and the item observer, and
 * onHeaderViewBound runs each time the header row is bound.
 */
class LandscapeCardFragment : BaseFragment() {
    /**
     * At most one controller is live. It is disposed before a new one starts, when it reports
     * finish, and in onDestroyView. It also gets the fragment's pause and resume calls.
     */
    private var rewardedVideoController: RewardedVideoController? = null
    /**
     * Holds -1 only until onCreate stores the current orientation. onConfigurationChanged compares
     * against it to tell a rotation apart from other configuration changes.
     */
    private var lastOrientation = -1
    private var progressDialog: AlertDialog? = null
    /**
     * True while a share waits for the cover or the manifest to load. onCoverLoadingFinished and
     * onManifestLoaded read it to resume or drop the share, and startShare clears it.
     */
    private var sharePending = false
    private lateinit var myLandscapeCoverShareController: ShareController
    private lateinit var signInViewModel: SignInViewModel
    private lateinit var coverViewModel: CoverViewModel
    private lateinit var commentsViewModel: CommentsViewModel
    private lateinit var viewModel: LandscapeCardViewModel
    /**
     * The loader behind the landscape-layout thumbnail. It is disposed before it is replaced and
     * again in onDestroyView.
     */
    private var thumbnailController: BitmapThumbnailLoader? = null
    /**
     * The location choice dialog that is open now. Keeping it lets later selection states update
     * or dismiss it instead of stacking a second dialog.
     */
    private var dialog: AppCompatAlertDialog? = null
    /**
     * Assigned in onHeaderViewBound. Being lateinit, it can only be read after the header has been
     * bound.
     */
    private lateinit var bindingProperty: PropertyView
    private lateinit var toolbar: Toolbar
    /**
     * The status bar color from before the portrait toolbar darkened it. onHiddenChanged puts it
     * back when the fragment is hidden.
     */
    private var savedStatusBarColor = 0
    private var statusBarColorSaved = false
    private var headerView: View? = null
    private lateinit var rootView: ViewGroup
    private val darkStatusBarColor = Color.BLACK
    /**
     * The column count from CoverLayout times 1.5, truncated to an int, so 5 columns give 7. It is
     * used as a pixel width and height. It is lazy, so its first read must happen while a context
     * is attached.
     */
    private val thumbnailSize: Int by lazy { (CoverLayout.getColumnCount(requireContext()) * 1.5F).toInt() }

    init {
        // Set in init so BaseFragment has the tag before any lifecycle callback logs with it.
        logTag = LOG_TAG
    }

    /**
     * Kept as a field so the same reference can be checked with hasObserver, added once and
     * removed in doDestroy. It shows exactly one of the logout and login buttons, and a null value
     * throws at checkNotNull.
     */
    private val signInListener: (Boolean?) -> Unit = { signedIn: Boolean? ->
        val isSignedIn = checkNotNull(signedIn)
        ViewUtils.setVisible(logoutButton, isSignedIn)
        ViewUtils.setVisible(loginButton, !isSignedIn)
    }

    /**
     * Any comments update clears the placeholder rows, even an empty list. The list content itself
     * is not read here.
     */
    private val commentsListener: (List<LogEntry>?) -> Unit = { _: List<LogEntry>? ->
        placeholderAdapter.setCount(0)
    }

    /**
     * While a comment is being sent the non-cancelable progress view is shown, and it is hidden
     * when sending ends.
     */
    private val commentsLoadingListener: (Boolean?) -> Unit = { loading: Boolean? ->
        if (checkNotNull(loading)) {
            showPleaseWait()
        } else {
            hideProgress()
        }
    }

    /**
     * Both cover listeners are fields so setupCover can remove the exact instance before re-adding
     * it, and doDestroy clears them all.
     */
    private val coverLoadingListener: EventListener<Boolean> = EventListeners.create { loading: Boolean? ->
        onCoverLoading(checkNotNull(loading))
    }

    private val coverLoadedListener: EventListener<Boolean> = EventListeners.create { loaded: Boolean? ->
        onCoverLoadingFinished(checkNotNull(loaded))
    }

    /**
     * Property-binding filter state controls whether the binding row is visible and what its
     * summary says.
     */
    private val headerListener = object : EventListener<PropertyState?> {
        override fun onEvent(e: PropertyState?) {
            updateProperties(checkNotNull(e))
        }
    }

    /**
     * Each selection state from the property binding goes to showLocationDialog, which opens,
     * updates or closes the dialog.
     */
    private val stateListener = object : EventListener<AlertInfo?> {
        override fun onEvent(e: AlertInfo?) {
            showLocationDialog(checkNotNull(e))
        }
    }

    /**
     * Passed to startActivityForResult for the share intents. onActivityResult does not branch on
     * it.
     */
    private val requestCodeShare = 11

    private fun log(message: String) {
        Logger.debug(LOG_TAG, message)
    }

    // The author label is looked up each time and always rendered bold
    private val authorView: TextView?
        @SuppressLint("ObsoleteSdkInt")
        get() {
            // Returns null when no header is bound or the header has no author view, so callers
            // use safe calls.
            val view = headerView?.findViewById<TextView>(R.id.author) ?: return null
            view.typeface = Typeface.DEFAULT_BOLD
            return view
        }

    /**
     * Reuses the in-layout progress view rather than a dialog. Being non-cancelable, it stays
     * until hideProgress or a busy callback hides it.
     */
    private fun showPleaseWait() {
        val text = Strings.get("Please wait...")
        progressView.setText(text)
        progressView.setCancelable(false)
        ViewUtils.setVisible(progressView, true)
    }

    /**
     * Returns silently when there is no item, info, manifest or surprise UI. Each menu entry's
     * position matches its child's index, so the picked index maps straight back to
     * children[index].id.
     */
    private fun showSurpriseMenu() {
        val list = ArrayList<MenuItem2>()
        val item = viewModel.getLandscapeLiveData().getValue() as LandscapeViewItem? ?: return
        val surpriseMenuUi = item.info?.manifest?.surpriseMenuUi ?: return
        val children = surpriseMenuUi.children
        for ((i, child) in children.withIndex()) {
            // The first argument is the list position i, which keeps menu entries and manifest
            // children aligned.
            val menuItem = MenuItem2(i, -1, Strings.get(child.label))
            menuItem.emoji = child.emoji
            list.add(menuItem)
        }
        val activity = requireActivity()
        PopupMenuDialogs.create(activity, PopupMenuAdapter(activity, list)) { index: Int ->
            viewModel.onSurpriseSelected(children[index].id)
        }.show()
    }

    /**
     * TV devices get the store page. Other devices go through openStore.
     */
    private fun showUnlockScreen() {
        log("showUnlockScreen")
        if (Device.isTv()) {
            StoreLauncher.openStorePage(requireActivity())
        } else {
            StoreLauncher.openStore(requireActivity(), 1)
        }
    }

    /**
     * Clears sharePending first, so loading events that arrive later cannot start this share a
     * second time. The three callbacks are set before shareAsync so they are in place when the
     * controller reports. An error message becomes a toast, busy toggles the progress view, and
     * the finished intent is launched with requestCodeShare.
     */
    private fun startShare() {
        log("startShare")
        sharePending = false
        myLandscapeCoverShareController.urlCallback = { message: String? ->
            showError(message)
        }
        myLandscapeCoverShareController.busyCallback = { busy: Boolean ->
            ViewUtils.setVisible(progressView, busy)
        }
        myLandscapeCoverShareController.intentCallback = { intent: Intent ->
            startActivityForResult(intent, requestCodeShare)
        }
        // If the item is gone the callbacks stay set, but nothing is shared.
        val item = viewModel.getLandscapeLiveData().getValue() as LandscapeViewItem? ?: return
        myLandscapeCoverShareController.shareAsync(item)
    }

    /**
     * Four cases. A dialog is open and the state is closed: dismiss it. Both are open: move the
     * selection in place. No dialog and the state is closed: do nothing. No dialog and the state
     * is open: build a new one.
     */
    private fun showLocationDialog(state: AlertInfo) {
        val currentDialog = dialog
        if (currentDialog != null && !state.open) {
            currentDialog.dismiss()
            dialog = null
            return
        }
        if (currentDialog != null && state.open) {
            // The list adapter of a dialog made by ChoiceDialog is cast to ChoiceListAdapter to
            // move its checked row.
            val adapter = currentDialog.listView.adapter as ChoiceListAdapter
            adapter.selectItem(state.selected)
            return
        }
        if (!state.open) {
            return
        }
        val choiceDialog = ChoiceDialog()
        choiceDialog.setTitle(Strings.get("Where to show the landscape?"))
        // The OK button only shows for locked states. Without it, each tap applies at once through
        // selectOption.
        choiceDialog.showOkButton = state.locked
        choiceDialog.selectedIndex = state.selected
        val options = checkNotNull(state.options)
        choiceDialog.setOptions(options.map<OptionItem, CharSequence> { it.title }.toTypedArray())
        // OK and cancel are one-shot listeners. The choice listener stays for the dialog's whole
        // life, so every tap reaches the binding.
        choiceDialog.okSignal.addOnce(EventListeners.create { _: Any? ->
            viewModel.getPropertyBinding().confirmSelection()
        })
        // Only cancel drops the reference, so the next open state builds a fresh dialog. After OK
        // the reference is kept until a state with open false reaches the first branch.
        choiceDialog.cancelSignal.addOnce(EventListeners.create { _: Any? ->
            dialog = null
        })
        choiceDialog.choiceSignal.add(EventListeners.create { index: Int? ->
            viewModel.getPropertyBinding().selectOption(checkNotNull(index))
        })
        val alertDialog = choiceDialog.createDialog(requireActivity())
        alertDialog.show()
        dialog = alertDialog
    }

    private fun updateProperties(state: PropertyState) {
        // The row disappears entirely when the state is disabled. The summary is updated either
        // way.
        ViewUtils.setVisible(bindingProperty, state.enabled)
        bindingProperty.setSummary(state.label)
    }

    private fun setWidthFraction(targetView: View) {
        // Only applies in landscape layout. Portrait keeps the width from the XML layout.
        if (isPortrait()) {
            return
        }
        // Width is the decor width minus the thumbnail, times DefaultWidth. For example (2000 -
        // 300) * 0.6 gives 1020 px.
        val width = requireActivity().window.decorView.width - thumbnailSize
        val params = targetView.layoutParams
        params.width = (width * DefaultWidth).toInt()
        targetView.layoutParams = params
    }

    /**
     * A null item throws. The container is cleared and refilled on every call, so repeated updates
     * neither duplicate switches nor stack listeners. Only ToggleItemState entries get a view. If
     * the list has entries but none of them are toggles, the container is shown empty.
     */
    private fun updateLandscapeProperties(item: LandscapeViewItem?) {
        checkNotNull(item)
        val container = headerView?.findViewById<ViewGroup>(R.id.landscape_properties) ?: return
        val properties = viewModel.getPropertyItems()
        if (properties.isEmpty()) {
            ViewUtils.setVisible(container, false)
            return
        }
        ViewUtils.setVisible(container, true)
        container.removeAllViews()
        for ((i, property) in properties.withIndex()) {
            if (property is ToggleItemState) {
                val toggle = YoSwitch(requireContext())
                toggle.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                toggle.setSummary(null)
                toggle.setText(property.label)
                toggle.setChecked(property.isChecked)
                // Reports the property's priority together with the new checked state.
                toggle.setOnCheckedChangeListener { _, isChecked ->
                    viewModel.onLandscapePropertyChanged(property.priority, isChecked)
                }
                container.addView(toggle)
            }
        }
    }

    private fun updateButton(state: ItemState) {
        // Returns quietly when the header is not bound or has no such button.
        val button = headerView?.findViewById<MaterialButton>(R.id.button) ?: return
        ViewUtils.setVisible(button, state.visible)
        // A hidden button keeps its old label and listener, because the return comes before they
        // are set.
        if (!state.visible) {
            return
        }
        button.icon = null
        button.text = state.label
        button.setOnClickListener { viewModel.onUnlockClick() }
    }

    /**
     * Needs a bound header. In portrait the toolbar and its children are made transparent and the
     * status bar goes dark. Up navigation is enabled in every orientation.
     */
    private fun setupToolbar() {
        val root = headerView ?: return
        val activity = requireActivity() as AppCompatActivity
        toolbar = root.findViewById(R.id.toolbar)
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { activity.onBackPressed() }
        val isPortrait = isPortrait()
        if (isPortrait) {
            val color = ContextCompat.getColor(activity, R.color.transparent_actionbar_color)
            toolbar.setBackgroundColor(color)
            tintToolbarChildren()
        }
        if (isPortrait) {
            // The color is saved once, before it is first overwritten, so onHiddenChanged can restore it.
            if (!statusBarColorSaved) {
                savedStatusBarColor = activity.window.statusBarColor
                statusBarColorSaved = true
            }
            activity.window.statusBarColor = darkStatusBarColor
        }
        val actionBar = activity.supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Every direct child of the toolbar gets a transparent background. onCreateOptionsMenu calls
     * this again after rebuilding the menu.
     */
    private fun tintToolbarChildren() {
        val activity = requireActivity()
        val count = toolbar.childCount
        for (i in 0 until count) {
            toolbar.getChildAt(i).setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent))
        }
    }

    /**
     * Same pattern as updateButton, except the key icon is set here.
     */
    private fun updateUnlockButton(state: ItemState) {
        val button = headerView?.findViewById<MaterialButton>(R.id.unlockButton) ?: return
        ViewUtils.setVisible(button, state.visible)
        if (!state.visible) {
            return
        }
        button.text = state.label
        button.icon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_key_24dp_v)
        button.setOnClickListener { viewModel.onUnlockClick() }
    }

    /**
     * The buttons row and the video section both follow visible. When hidden, the method returns
     * before any text, icon or listener is set. In landscape the video button is narrowed by
     * setWidthFraction.
     */
    private fun updateVideoSection(visible: Boolean) {
        val headerView = headerView ?: return
        val buttons = headerView.findViewById<ViewGroup>(R.id.buttons)
        ViewUtils.setVisible(buttons, visible)
        headerView.findViewById<ViewGroup>(R.id.videoSection).visibility =
            if (visible) View.VISIBLE else View.GONE
        if (!visible) return
        val videoDescription = headerView.findViewById<TextView>(R.id.videoDescription)
        videoDescription.text = Strings.get("Watch a short video to unlock the landscape")
        val videoButton = headerView.findViewById<MaterialButton>(R.id.videoButton)
        videoButton.text = Strings.watchVideoLabel()
        videoButton.icon = ContextCompat.getDrawable(
            requireContext(),
            R.drawable.ic_play_circle_outline_white_24dp
        )
        videoButton.setOnClickListener { startRewardedVideo() }
        setWidthFraction(videoButton)
    }

    private fun handleTouch(event: MotionEvent): Boolean {
        // An ACTION_UP while the reply editor is open only closes the editor. Returning true
        // consumes that event. Every other event returns false, so the recycler handles it as
        // usual.
        if (event.action == MotionEvent.ACTION_UP && replyFragment.isEditorVisible()) {
            replyFragment.hideEditor()
            return true
        }
        return false
    }

    private fun setupBindingProperty() {
        // The same base margin is used as top and bottom padding of the row.
        val margin = resources.getDimensionPixelSize(R.dimen.base_content_margin)
        bindingProperty.setTopBottomPadding(margin)
        bindingProperty.setTitle(Strings.get("Where to show the landscape?"))
        // A tap starts the selection flow, which comes back through stateListener and
        // showLocationDialog.
        bindingProperty.setOnClickListener { viewModel.getPropertyBinding().startSelection() }
    }

    private fun setupReply() {
        // The comment container follows the editor's visibility, so it shows only while the editor
        // is open.
        replyFragment.setVisibilityListener { isOpen: Boolean ->
            ViewUtils.setShown(commentsContainerView, isOpen)
        }
        // Connects the comments fragment to the recycler and to the CommentsAdapter at index 1.
        commentsFragment.bind(recyclerView, commentsAdapter)
    }

    private fun observeIfEnabled() {
        // Reply wiring is skipped when there is no item or the item has comments disabled.
        val item = viewModel.getLandscapeLiveData().getValue() as LandscapeViewItem? ?: return
        if (item.isCommentsEnabled()) {
            setupReply()
        }
    }

    private fun setupCover(root: View) {
        // Removes the loading listener before addCoverFragment adds it again, so rebinding the
        // header does not register it twice. The old thumbnail loader is disposed before either
        // branch runs.
        coverViewModel.isLoading.removeListener(coverLoadingListener)
        thumbnailController?.dispose(false)
        if (isPortrait()) {
            addCoverFragment(root as ViewGroup)
        } else {
            setupThumbnail()
        }
    }

    private fun addCoverFragment(root: ViewGroup) {
        // Any earlier cover fragment is removed by tag first, so rebinding leaves only one.
        FragmentUtils.removeFragment(childFragmentManager, CoverFragmentTag)
        val item = viewModel.getLandscapeLiveData().getValue() as LandscapeViewItem? ?: return
        val fragment = CoverFragment.create(item)
        // commitNow makes sure the fragment is attached before bindViews and the listener
        // registrations that follow.
        childFragmentManager.beginTransaction().add(fragment, CoverFragmentTag).commitNow()
        val frame = ViewUtils.getLayoutInflater(root).inflate(R.layout.card_fragment_layout, root, false)
        root.findViewById<ViewGroup>(R.id.card_fragment).addView(frame)
        fragment.bindViews(frame)
        coverViewModel.isLoading.addListener(coverLoadingListener)
        coverViewModel.isCoverReady.addListener(coverLoadedListener)
    }

    private fun addServerInfo(parent: View) {
        // Only native or remote landscapes get the server info panel.
        if (!viewModel.isNativeOrRemote()) return
        val inflater = ViewUtils.getLayoutInflater(parent)
        val container = inflater.inflate(
            R.layout.landscape_card_server_info_fragment,
            view as ViewGroup,
            false
        ) as ViewGroup
        parent.findViewById<ViewGroup>(R.id.server_info_fragment).addView(container)
        serverInfoFragment.setContainer(container)
    }

    private fun isPortrait(): Boolean {
        // Phones and TV always count as portrait. Only other devices consult the orientation in
        // the current configuration.
        return Device.isPhone() || Device.isTv() ||
                AppHolder.get().getContext().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }

    private fun setupThumbnail() {
        // Stops when the thumbnail view or the item is missing. The previous loader is disposed so
        // only one load feeds the view.
        val thumbnail = thumbnailView ?: return
        val item = viewModel.getLandscapeLiveData().getValue() as LandscapeViewItem? ?: return
        thumbnailController?.dispose(false)
        // Keeps the author label inside the thumbnail width minus a margin on each side. For
        // example 300 - 2 * 16 gives 268 px.
        authorView?.maxWidth =
            thumbnailSize - resources.getDimensionPixelSize(R.dimen.base_content_margin) * 2
        val layoutParams = thumbnail.layoutParams
        layoutParams.width = thumbnailSize
        layoutParams.height = thumbnailSize
        thumbnail.layoutParams = layoutParams
        // The thumbnail is made visible when the first non-null bitmap arrives.
        val loadedListener: EventListener<Any> = EventListeners.create { _: Any? ->
            thumbnail.visibility = View.VISIBLE
        }
        val loader = BitmapThumbnailLoader(requireContext())
        loader.setThumbnailSize(Point2(thumbnailSize.toFloat(), thumbnailSize.toFloat()))
        // Null bitmaps are ignored, so the view keeps whatever image it already has.
        loader.bitmapValue.observe { bitmap -> if (bitmap != null) { thumbnail.setImageBitmap(bitmap); loadedListener.onEvent(bitmap) } }
        loader.load(item)
        thumbnailController = loader
    }

    private fun requestLoadLandscape() {
        // Setting the flag before loading means onManifestLoaded sees a share still pending and
        // resumes it.
        sharePending = true
        viewModel.loadLandscapeInfo()
    }

    private fun onCoverLoading(loading: Boolean) {
        log("onCoverLoading: loading=$loading isSharePending=$sharePending")
        // While a share is pending the progress view follows the loading state, which shows the
        // user why the share is delayed.
        if (sharePending) {
            ViewUtils.setVisible(progressView, loading)
            return
        }
        sharePending = false
    }

    private fun onCoverLoadingFinished(loaded: Boolean) {
        log("onCoverLoadingFinished: loaded=$loaded isSharePending=$sharePending")
        // Without an item the flag stays unchanged.
        val landscape = viewModel.getLandscapeLiveData().getValue() as LandscapeViewItem? ?: return
        // Loaded without a manifest: the manifest is requested and the method returns with
        // sharePending still true. Loaded with a manifest: the share starts. Failed: an error
        // toast. When nothing was pending, only the flag reset at the end runs.
        if (sharePending) {
            if (loaded) {
                val info = checkNotNull(landscape.info)
                if (!info.hasManifest) {
                    requestLoadLandscape()
                    return
                }
                startShare()
            } else {
                showError()
            }
        }
        sharePending = false
    }

    /**
     * Runs each time the header adapter binds the header, including after onConfigurationChanged
     * resets it. headerView must be assigned first, because almost every getter used below
     * searches inside it.
     */
    private fun onHeaderViewBound(latestView: View) {
        log("onHeaderViewBound: isHidden=$isHidden, isVisible=$isVisible")
        headerView = latestView
        val info = viewModel.getLandscapeLiveData().getValue() as LandscapeViewItem? ?: return
        ViewUtils.setShown(commentsContainerView, info.isCommentsEnabled())
        setupToolbar()
        setupCover(latestView)
        requireActivity().title = viewModel.getTitle()
        updateLandscapeProperties(viewModel.getLandscapeLiveData().getValue() as LandscapeViewItem?)
        requireActivity().invalidateOptionsMenu()
        logoutButton.text = Strings.get("Logout")
        logoutButton.setOnClickListener { commentsViewModel.signOut() }
        loginButton.text = Strings.get("Login")
        loginButton.setOnClickListener { signInViewModel.startSignIn() }
        // Both buttons start hidden. The signInListener call further down then shows the right
        // one.
        ViewUtils.setShown(loginButton, false)
        ViewUtils.setVisible(logoutButton, false)
        // Once the container is laid out, scrolls by minus its top so the comment editor sits at
        // the top of the list.
        if (shouldScrollToComments()) {
            ViewUtils.onLayout(commentsContainerView) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                layoutManager.scrollToPositionWithOffset(0, -commentsContainerView.top)
            }
        }
        // Guards against adding signInListener again each time the header rebinds.
        if (!commentsViewModel.signedIn.hasObserver(signInListener)) {
            commentsViewModel.signedIn.observe(signInListener)
        }
        // The observer hears of changes only: the state it has now is shown at once.
        signInListener(commentsViewModel.signedIn.value)
        // A reply first scrolls the target comment into place, and only after that opens the
        // editor with a title that names the author.
        commentsViewModel.onItemReply = { position: Int, item: LogEntry ->
            val title = Strings.format("Reply to {0}", item.author.name)
            scrollToItem(position) { replyFragment.showEditor(item, title) }
        }
        commentsViewModel.sending.observe(commentsLoadingListener)
        commentsViewModel.comments.observe(commentsListener)
        // Logout is disabled while a sign-in is in progress.
        signInViewModel.onSignInChanged = { inProgress: Boolean ->
            logoutButton.isEnabled = !inProgress
        }
        bindingProperty = latestView.findViewById(R.id.landscape_binding)
        // The binding row is configured and initialised only for geo-location landscapes.
        if (viewModel.isGeoLocation()) {
            setupBindingProperty()
            viewModel.initPropertyBinding()
        }
        addServerInfo(latestView)
        if (info.isCommentsEnabled()) {
            commentEditFragment.setContainer(commentsContainerView)
        }
        observeIfEnabled()
        // Runs last, after headerView is set, so the button update callbacks it may trigger find
        // their views instead of returning early.
        viewModel.onLicenseChanged()
    }

    private fun onManifestLoaded(loaded: Boolean) {
        log("onManifestLoaded: success=$loaded")
        // A pending share takes priority. It resumes or fails here and returns before the menu and
        // cover updates below.
        if (sharePending) {
            log("onManifestLoaded: resuming a pending share ...")
            sharePending = false
            if (loaded) {
                startShare()
            } else {
                showError()
            }
            return
        }
        val item = viewModel.getLandscapeLiveData().getValue() as LandscapeViewItem? ?: return
        requireActivity().invalidateOptionsMenu()
        val info = item.info ?: return
        // A loaded manifest can change the menu and the cover, so both are refreshed.
        coverViewModel.onLandscapeInfo(info)
    }

    /**
     * Content-URL and local landscapes are shared straight from a bundle. Otherwise there are
     * three ways to wait: the cover is still loading, the cover is not ready (a load is started),
     * or the manifest is missing (it is requested). If none applies, the share starts now.
     */
    private fun onShareClick() {
        log("onShareClick")
        // In debug builds a repeated share tap while one is pending throws at this check. In
        // other builds the following return ignores the tap.
        if (BuildInfo.isDebug) check(!sharePending)
        if (sharePending) {
            return
        }
        val info = checkNotNull(viewModel.getLandscapeLiveData().getValue()) as LandscapeViewItem
        val activity = requireActivity()
        if (LandscapeInfo.isContentUrl(info.landscapeId) || LandscapeInfo.isLocal(info.landscapeId)) {
            startActivityForResult(createShareIntent(createShareBundle(activity, landscapeInfo, AppServices.fileProviderAuthority)), requestCodeShare)
            return
        }
        log(
            "onShareClick: isLoading=${coverViewModel.isLoading.value}" +
                    " isLoaded=${coverViewModel.isCoverReady.value}"
        )
        if (coverViewModel.isLoading.value) {
            // The load already running will end in onCoverLoadingFinished, which resumes the
            // share.
            sharePending = true
        } else if (!(coverViewModel.isCoverReady.value)) {
            sharePending = true
            coverViewModel.loadItemCover()
        } else {
            val landscapeInfo = checkNotNull(info.info)
            if (!landscapeInfo.hasManifest) {
                sharePending = true
                requestLoadLandscape()
            }
        }
        if (sharePending) {
            // While the share waits, the progress view stays visible until a loading callback
            // changes it.
            ViewUtils.setVisible(progressView, true)
            return
        }
        startShare()
    }

    private fun startRewardedVideo() {
        val activity = requireActivity()
        // When rewarded video is disabled in the build, the view model gets a finish result at
        // once and no controller is made.
        if (BuildInfo.isRewardedVideoDisabled) {
            viewModel.onRewardedVideoFinish(RewardedVideoResult(1))
            return
        }
        // Any previous controller is disposed first, so only one video can report back.
        rewardedVideoController?.dispose()
        rewardedVideoController = null
        val controller = RewardedVideoController(activity)
        // On finish, the status goes to the view model and the controller disposes itself. The
        // field is cleared so later pause, resume and destroy calls skip it.
        controller.finishEvent.add(object : EventListener<RewardedVideoController.FinishEvent> {
            override fun onEvent(e: RewardedVideoController.FinishEvent?) {
                val event = e as RewardedVideoController.FinishEvent
                viewModel.onRewardedVideoFinish(event.status)
                controller.dispose()
                rewardedVideoController = null
            }
        })
        controller.show()
        rewardedVideoController = controller
    }

    private fun launchFromState(state: ResultSnapshot) {
        // Nothing is launched if the state has no bundle or the map cannot be turned into a
        // Bundle.
        val map = state.bundle?.values ?: return
        val bundle = MapConverter.toBundle(map) ?: return
        startActivityForResult(
            IntentHelper.createIntent(requireContext(), Uri.parse(state.uri), bundle),
            state.code
        )
    }

    private fun scrollItemToBottom(position: Int) {
        // Index 1 of the concat adapter is the comments adapter, following the order set up in
        // doCreateView.
        val adapter = concatAdapter.adapters[1] as CommentsAdapter
        val messageWrapper = adapter.getItemAt(position) as MessageAdapter
        log("scrollItemToTheBottom: scroll to item " + messageWrapper.getItem())
        var offset = 0
        val holder = messageWrapper.getViewHolder()
        if (holder != null) {
            // The offset leaves the item's bottom one double margin above the recycler's bottom.
            // For example 1600 - 200 - 64 gives 1336. With no view holder the offset stays 0, so
            // no scroll happens.
            offset = (recyclerView.height + 0
                    - holder.itemView.height
                    - resources.getDimensionPixelSize(R.dimen.double_content_margin))
        }
        if (offset > 0) {
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            // position + 1 skips the header row, which comes before the comments in the concat
            // adapter. An offset of zero or less, meaning the item is taller than the space,
            // leaves the list where it is.
            layoutManager.scrollToPositionWithOffset(position + 1, offset)
        }
    }

    /**
     * onSuccess always runs after the final alignment, either right away or after two layout
     * passes when the item had no view holder yet.
     */
    private fun scrollToItem(position: Int, onSuccess: () -> Unit) {
        val adapter = concatAdapter.adapters[1] as CommentsAdapter
        if ((adapter.getItemAt(position) as MessageAdapter).getViewHolder() == null) {
            // The item is not laid out yet: bring it on screen first, then align it after the next layout
            ViewUtils.onLayout(recyclerView) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                layoutManager.scrollToPositionWithOffset(position + 1, 0)
                ViewUtils.onLayout(recyclerView) {
                    scrollItemToBottom(position)
                    onSuccess()
                }
            }
            return
        }
        scrollItemToBottom(position)
        onSuccess()
    }

    private fun showAlert(messageInfo: AlertInfo) {
        // Confirming runs the landscape action. The negative button only closes the dialog.
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(messageInfo.message)
        builder.setPositiveButton(Strings.get("Yes")) { _, _ ->
            viewModel.startLandscapeAction()
        }
        builder.setNegativeButton(Strings.get("No")) { _, _ -> }
        builder.create().show()
    }

    private fun createHeaderAdapter(): ShareHeaderAdapter {
        val adapter = ShareHeaderAdapter(object : ShareHeaderHolder.HeaderCallback {
            override fun onHeaderInflated(latestView: View) {
                onHeaderViewBound(latestView)
            }
        })
        // Stable ids are required here, because the concat adapter is built with
        // SHARED_STABLE_IDS, which expects them from every adapter it holds.
        adapter.setHasStableIds(true)
        return adapter
    }

    private fun showSelectionDialog(state: AlertInfo) {
        // The chosen index is mapped back to the code of the button at that index.
        val options = checkNotNull(state.buttons).map { it.title }.toTypedArray()
        SelectionDialogs.create(requireActivity(), options) { index: Int ->
            viewModel.onMenuSelected(checkNotNull(state.buttons)[index].code)
        }.show()
    }

    private fun finishWithResult(code: Int, extras: Bundle, uri: Uri?) {
        log("finishWithCode: code=$code")
        val activity = requireActivity()
        val intent = Intent()
        // The fragment arguments go in first and the result extras second, so an extra with the
        // same key replaces the argument value.
        intent.putExtras(requireArguments())
        intent.putExtras(extras)
        if (uri != null) {
            intent.data = uri
        }
        activity.setResult(code, intent)
        activity.finish()
    }

    private fun showError(text: String? = null) {
        // A null text falls back to the generic error string.
        val message = text ?: Strings.get("Error")
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    override fun onBackPressed(): Boolean {
        // The view model gets first refusal on back. Only when it does not consume the press does
        // the base fragment handle it.
        if (viewModel.handleBack()) return true
        return super.onBackPressed()
    }

    override fun doCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        log("doCreateView: isPortrait=" + isPortrait())
        // Only debug builds report an orientation that is neither portrait nor landscape. The view
        // is created either way.
        val orientation = resources.configuration.orientation
        val isUnexpected = orientation != Configuration.ORIENTATION_PORTRAIT &&
                orientation != Configuration.ORIENTATION_LANDSCAPE
        if (BuildInfo.isDebug && isUnexpected) {
            CrashReporter.report(IllegalStateException("Unexpected orientation value $orientation"))
        }
        rootView = inflater.inflate(R.layout.landscape_card_fragment, container, false) as ViewGroup
        val activity = requireActivity() as AppCompatActivity
        val reply = ReplyFragment()
        val sendContainer = rootView.findViewById<ViewGroup>(R.id.send_fragment)
        // commitNow attaches the reply fragment before setContainer. It also makes the fragment
        // findable by the "ReplyFragment" tag that replyFragment uses.
        childFragmentManager.beginTransaction().add(reply, "ReplyFragment").commitNow()
        reply.setContainer(sendContainer)
        myLandscapeCoverShareController = ShareController(activity)
        recyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(BottomPaddingDecoration(activity))
        // Every touch on the list goes through handleTouch first.
        recyclerView.setOnTouchListener { _, event -> handleTouch(event) }
        // Adapter order is header, comments, footer, placeholder. The getters at the end read
        // adapters[0] to adapters[3] by that order. Isolated view types keep the children's
        // view-type ids from colliding.
        val config = ConcatAdapter.Config.Builder()
            .setStableIdMode(ConcatAdapter.Config.StableIdMode.SHARED_STABLE_IDS)
            .setIsolateViewTypes(true)
            .build()
        val adapter = ConcatAdapter(config)
        adapter.addAdapter(createHeaderAdapter())
        adapter.addAdapter(CommentsAdapter())
        // The footer's retry button reloads the comments.
        val footerCallback = object : ErrorViewHolder.RetryListener {
            override fun onRetry() {
                commentsViewModel.reloadComments()
            }
        }
        val footer = FooterAdapter()
        footer.setHasStableIds(true)
        footer.setRetryListener(footerCallback)
        adapter.addAdapter(footer)
        val placeholder = PlaceholderViewAdapter()
        placeholder.setHasStableIds(true)
        adapter.addAdapter(placeholder)
        recyclerView.adapter = adapter
        if (shouldScrollToComments()) {
            // Fill the screen with placeholders while comments are loading
            val placeholderHeight = resources.getDimensionPixelSize(R.dimen.comments_placeholder_height)
            // Screen height divided by placeholder height, plus one, so the rows always overfill
            // the screen. For example 2000 / 180 gives 11, plus 1 gives 12 rows.
            placeholder.setCount(resources.displayMetrics.heightPixels / placeholderHeight + 1)
        }
        return rootView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than OK is dropped before the data is read, so a cancelled activity
        // never reaches the view model. Only the sign-in result and request code 4 are passed on.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        // Sign-in results are offered first, and a handled result stops here.
        if (signInViewModel.handleActivityResult(requestCode, resultCode, data)) return
        // An OK result without data throws.
        val intent = checkNotNull(data)
        val result = IntentHelper.parseResult(intent)
        if (requestCode == 4) {
            viewModel.onValdeRoResult(result)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rotation drops headerView, except inside the dialog activity. The header adapter is
        // reset on every configuration change, rotation or not.
        val orientationChanged = lastOrientation != newConfig.orientation
        log("onConfigurationChanged: isPortrait=" + isPortrait() + ", orientationChanged=" + orientationChanged)
        val isDialogActivity = requireActivity() is LandscapeCardDialogActivity
        if (orientationChanged && !isDialogActivity) {
            headerView = null
        }
        lastOrientation = newConfig.orientation
        headerAdapter.reset()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the baseline that the first onConfigurationChanged compares against.
        lastOrientation = resources.configuration.orientation
        viewModel = ViewModelProviders.of(this).get(LandscapeCardViewModel::class.java)
        // Only open states show the delete confirmation. Closed states are ignored.
        viewModel.getDeleteDialogLiveData().observe { state: AlertInfo ->
            if (state.open) showAlert(state)
        }
        viewModel.onProgressViewVisibilityChanged = { show: Boolean ->
            if (show) {
                showPleaseWait()
            } else {
                hideProgress()
            }
        }
        // The result bundle must convert to a Bundle, otherwise checkNotNull throws. A null uri
        // means the result intent has no data.
        viewModel.onFinish = { data: ActivityResultData ->
            val uri = data.uri
            finishWithResult(
                data.code,
                checkNotNull(MapConverter.toBundle(data.bundle.values)),
                if (uri != null) Uri.parse(uri) else null
            )
        }
        viewModel.onShowToast = { info: MessageInfo ->
            Toast.makeText(requireActivity(), info.message, ToastUtils.toToastLength(info.cancelable)).show()
        }
        viewModel.getSkyEraseDialogLiveData().observe { state: AlertInfo ->
            if (state.open) showSelectionDialog(state)
        }
        // Registered in onCreate, before any header exists. headerListener writes to
        // bindingProperty, which is only set once the header is bound.
        viewModel.getPropertyBinding().filterState.addListener(headerListener)
        viewModel.getPropertyBinding().selectionState.addListener(stateListener)
        viewModel.onUnlockRequest = { showUnlockScreen() }
        val activity = requireActivity()
        commentsViewModel = ViewModelProviders.of(this).get(CommentsViewModel::class.java)
        coverViewModel = ViewModelProviders.of(this).get(CoverViewModel::class.java)
        // authorView is searched again on every access. The label is hidden for null or empty
        // text, and a tap runs the photo action.
        coverViewModel.photoAuthor.observe { text: String? ->
            authorView?.let { ViewUtils.setVisible(it, !text.isNullOrEmpty()) }
            authorView?.text = text
            authorView?.setOnClickListener { coverViewModel.runPhotoAction() }
        }
        // A null value throws. The icon is gone when there is no night view.
        coverViewModel.hasNightView.observe { visible: Boolean? ->
            val isVisible = checkNotNull(visible)
            bottomRightIcon?.visibility = if (isVisible) View.VISIBLE else View.GONE
        }
        // Scoped to the activity rather than the fragment, so sign-in state is shared with
        // anything else in the same activity.
        signInViewModel = ViewModelProviders.of(activity).get(SignInViewModel::class.java)
        // Login, or a comment sent signed out, opens the sign-in screen; its token signs the
        // commenter in (the app holds no OAuth client of its own for exchanging an auth code).
        signInViewModel.signInClient = SignInClient("", "")
        // Sign-in is launched from this fragment, so its result comes back to this fragment's
        // onActivityResult, where handleActivityResult sees it.
        signInViewModel.onLaunchSignIn = { intent, requestCode -> startActivityForResult(intent, requestCode) }
        // A null token is ignored. A real token signs the commenter in.
        signInViewModel.onAccessToken = { token -> if (token != null) commentsViewModel.onSignInSuccess(token) }
        commentsViewModel.onSignInStartAction = { signInViewModel.startSignIn() }
        commentsViewModel.messageListener = { info: MessageInfo ->
            Toast.makeText(requireActivity(), info.message, ToastUtils.toToastLength(info.cancelable)).show()
        }
        setHasOptionsMenu(true)
        viewModel.onEditLandscape = { state: ResultSnapshot -> launchFromState(state) }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (Device.isTv()) return
        menu.clear()
        val actionMode = viewModel.getOptionsLiveData().value
        val activity = requireActivity()
        val primaryActions = actionMode.actions.list().filter { it.checked }
        for (action in primaryActions) {
            val menuItem = menu.add(Menu.NONE, action.code, 1, action.title)
            menuItem.icon = DrawableUtils.getTintedDrawable(activity, SelectionDialogs.getIcon(action.code), -1)
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        val secondaryActions = actionMode.actions.list().filter { !it.checked }
        for (action in secondaryActions) {
            val menuItem = menu.add(Menu.NONE, action.code, 1, action.title)
            menuItem.icon = DrawableUtils.getTintedDrawable(
                activity,
                SelectionDialogs.getIcon(action.code),
                ContextCompat.getColor(requireContext(), R.color.default_icon_color)
            )
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
        MenuStyle.apply(menu)
        tintToolbarChildren()
    }

    override fun onDestroyView() {
        // Tear-down order: dialogs, share controller, thumbnail loader, token request (dev mode
        // only), comment observers, video, view model. headerView is cleared last, just before
        // super.
        val dialogToDismiss = progressDialog
        if (dialogToDismiss != null) {
            dialogToDismiss.dismiss()
            progressDialog = null
        }
        myLandscapeCoverShareController.release()
        val loader = thumbnailController
        if (loader != null) {
            loader.dispose(false)
            thumbnailController = null
        }
        if (BuildInfo.isDevMode) {
            signInViewModel.cancelTokenRequest()
        }
        // The comment observers were only added in onHeaderViewBound, so they are removed only if
        // a header was bound.
        if (headerView != null) {
            commentsViewModel.sending.removeObserver(commentsLoadingListener)
            commentsViewModel.comments.removeObserver(commentsListener)
        }
        rewardedVideoController?.dispose()
        rewardedVideoController = null
        // Removes the item observer that onViewCreated added, then disposes the view model.
        viewModel.getLandscapeLiveData().removeObservers()
        viewModel.dispose()
        headerView = null
        super.onDestroyView()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onHiddenChanged(hidden: Boolean) {
        val activity = requireActivity()
        val isPortrait = isPortrait()
        // Hiding restores the saved status bar color and frees the orientation lock. Showing again
        // in portrait darkens the bar once more.
        if (hidden) {
            activity.window.statusBarColor = savedStatusBarColor
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else if (isPortrait) {
            activity.window.statusBarColor = darkStatusBarColor
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Id 2 opens the surprise menu and 16 starts a share. Id 1 and the five listed ids go to
        // the view model. Anything else goes to super.
        val itemId = item.itemId
        if (itemId != 1) {
            if (itemId == 2) {
                showSurpriseMenu()
                return true
            }
            if (itemId == 16) {
                onShareClick()
                return true
            }
            if (itemId != 4096 && itemId != 65536 && itemId != 1048576 && itemId != 16777216 && itemId != 268435456) {
                return super.onOptionsItemSelected(item)
            }
        }
        viewModel.onMenuItemClick(item.itemId)
        return true
    }

    override fun onPause() {
        super.onPause()
        rewardedVideoController?.onPause()
    }

    override fun onResume() {
        super.onResume()
        rewardedVideoController?.onResume()
    }

    override fun onStart() {
        super.onStart()
        // The license is refreshed on each start, so a change made while the fragment was in the
        // background shows up.
        viewModel.onLicenseRefreshed()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each item update reaches the cover view model in portrait or reloads the thumbnail in
        // landscape, but only while a header is bound. The property switches are rebuilt every
        // time.
        viewModel.getLandscapeLiveData().observe { item: LandscapeViewItem? ->
            val landscapeItem = checkNotNull(item)
            if (headerView != null) {
                if (isPortrait()) {
                    coverViewModel.onItemUpdated(landscapeItem)
                } else {
                    setupThumbnail()
                }
            }
            updateLandscapeProperties(landscapeItem)
        }
        viewModel.onVideoSectionUpdated = { visible: Boolean -> updateVideoSection(visible) }
        viewModel.onOpenButtonUpdated = { state: ItemState -> updateButton(state) }
        viewModel.onUnlockButtonUpdated = { state: ItemState -> updateUnlockButton(state) }
        viewModel.onManifestLoaded = { loaded: Boolean -> onManifestLoaded(loaded) }
        val map = BundleConverter.toMap(requireArguments())
        // Must run before the item read below, since the item comes from the arguments passed
        // here.
        viewModel.onViewCreated(PropertyBag(map))
        val item = viewModel.getLandscapeLiveData().getValue() as LandscapeViewItem? ?: return
        // Child fragments are added only on a fresh start. After a restore the fragment manager
        // brings them back under the same tags, so the getters still find them.
        if (savedInstanceState == null) {
            val serverInfo = ServerInfoFragment.create(item)
            childFragmentManager.beginTransaction().add(serverInfo, "ServerInfoFragment").commitNow()
            val comments = CommentsFragment.newInstance(item.contentId, commentHex)
            childFragmentManager.beginTransaction().add(comments, "CommentsFragment").commitNow()
            val commentEdit = CommentEditFragment()
            childFragmentManager.beginTransaction().add(commentEdit, "CommentEditFragment").commitNow()
        }
        // If the recycler is computing a layout, the footer state change is posted, because a
        // RecyclerView does not accept adapter changes in the middle of a layout pass.
        commentsFragment.onItemSelected = { status: RequestStatus ->
            if (recyclerView.isComputingLayout) {
                Logger.warn(
                    LOG_TAG,
                    "onCommentLoadingStatusChange: isComputingLayout=" + recyclerView.isComputingLayout
                )
                recyclerView.post { footerAdapter.setState(status) }
            } else {
                footerAdapter.setState(status)
            }
        }
    }

    override fun doDestroy() {
        // Clears every cover listener, including the ready listener that setupCover never removes.
        coverViewModel.isLoading.removeAllListeners()
        coverViewModel.isCoverReady.removeAllListeners()
        // Guards against onCreate having stopped before commentsViewModel was assigned.
        if (this::commentsViewModel.isInitialized) {
            commentsViewModel.signedIn.removeObserver(signInListener)
        }
        super.doDestroy()
    }

    /**
     * Throws if the recycler has no adapter, which means it cannot be used before doCreateView.
     */
    private val concatAdapter: ConcatAdapter
        get() = checkNotNull(recyclerView.adapter) as ConcatAdapter

    /**
     * Child fragment getters look the fragment up by tag each time and throw if it is missing.
     */
    private val commentEditFragment: CommentEditFragment
        get() = childFragmentManager.findFragmentByTag("CommentEditFragment") as CommentEditFragment

    /**
     * Throws when no header is bound.
     */
    private val commentsContainerView: View
        get() = checkNotNull(headerView?.findViewById<View>(R.id.new_comment_edit_container))

    /**
     * Null when the argument is missing or there are no arguments.
     */
    private val commentHex: String?
        get() = arguments?.getString("commentHex")

    private val commentsAdapter: CommentsAdapter
        get() = concatAdapter.adapters[1] as CommentsAdapter

    private val commentsFragment: CommentsFragment
        get() = childFragmentManager.findFragmentByTag("CommentsFragment") as CommentsFragment

    private val footerAdapter: FooterAdapter
        get() = concatAdapter.adapters[2] as FooterAdapter

    private val headerAdapter: ShareHeaderAdapter
        get() = concatAdapter.adapters[0] as ShareHeaderAdapter

    /**
     * Throws when the item or its info is missing.
     */
    private val landscapeInfo: LandscapeInfo
        get() = checkNotNull((viewModel.getLandscapeLiveData().getValue() as LandscapeViewItem?)?.info)

    /**
     * Both button getters throw when no header is bound.
     */
    private val loginButton: Button
        get() = checkNotNull(headerView?.findViewById<Button>(R.id.login))

    private val logoutButton: Button
        get() = checkNotNull(headerView?.findViewById<Button>(R.id.logout))

    private val bottomRightIcon: View?
        get() = headerView?.findViewById(R.id.bottom_right_icon)

    private val placeholderAdapter: PlaceholderViewAdapter
        get() = concatAdapter.adapters[3] as PlaceholderViewAdapter

    private val progressView: ProgressView
        get() = rootView.findViewById(R.id.main_progress)

    private val recyclerView: RecyclerView
        get() = rootView.findViewById(R.id.recycler_view)

    private val replyFragment: ReplyFragment
        get() = childFragmentManager.findFragmentByTag("ReplyFragment") as ReplyFragment

    /**
     * getBoolean returns false for a missing key. checkNotNull only throws when the fragment has
     * no arguments at all.
     */
    private fun shouldScrollToComments(): Boolean {
        return checkNotNull(arguments?.getBoolean("scrollToComments"))
    }

    private val serverInfoFragment: ServerInfoFragment
        get() = childFragmentManager.findFragmentByTag("ServerInfoFragment") as ServerInfoFragment

    /**
     * Throws through thumbnailContainer when no header is bound. Returns null when the container
     * has no thumbnail view.
     */
    private val thumbnailView: ImageView?
        get() = thumbnailContainer.findViewById(R.id.thumbnail)

    private val thumbnailContainer: View
        get() = checkNotNull(headerView?.findViewById<View>(R.id.thumbnail_container))

    private fun hideProgress() {
        ViewUtils.setVisible(progressView, false)
    }

    companion object {
        private const val LOG_TAG = "LandscapeOrganizer::LandscapeCardFragment"
        /**
         * The fraction of (decor width - thumbnail size) that setWidthFraction gives the video
         * button in landscape.
         */
        const val DefaultWidth: Float = 0.6f
        /**
         * Tag used to find and remove the cover fragment before a new one is added.
         */
        const val CoverFragmentTag = "CoverFragment"
    }
}
