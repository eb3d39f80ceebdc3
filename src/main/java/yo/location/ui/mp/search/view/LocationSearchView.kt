/*
 * Implements a location search panel: a text editor with back, voice and clear buttons above
 * sections for progress, error, no results, suggestions and a hint, which setState shows or hides
 * as a group. The view does not act on user input itself. Each tap or text change is dispatched
 * through a public Signal, and a controller answers by calling setState, showItems, showError,
 * showNoResults or the notify wrappers. setPersonalizedAdsEnabled must be called before
 * initialize(), and initialize() before showItems, because initialize creates the banner
 * controller that every adapter needs. Keyboard visibility is tracked in a LiveValue that the show
 * and hide paths, the IME back key and editor clicks all update, and clearSearch detaches every
 * listener and disposes the banner controller.
 */
package yo.location.ui.mp.search.view

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.NativeBannerController
import app.util3.Utils.failIfTrue
import com.google.android.material.button.MaterialButton
import app.core2.Config
import app.event.LiveValue
import app.event.Signal
import i18n.Strings
import log.Logger
import yo.app.R
import rs.lib.mp.event.Event
import app.state.SearchContract.SearchState
import app.state.StateFlags
import suggestion.SearchItemCallback
import suggestion.SuggestionAdapter
import suggestion.SuggestionItemsProvider
import app.util2.MiscHelper
import yo.lib.mp.ui.view.EditTextWithBackListener

class LocationSearchView(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
	RelativeLayout(context, attrs, defStyleAttr) {

	constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

	private var voiceEnabled = false

	/**
	 * Starts as NOT_SET so that the first setState(STATE_DEFAULT) in initialize is not skipped by
	 * the same-state check.
	 */
	private var state: SearchState = SearchState.STATE_NOT_SET

	@JvmField
	var backClicked = Signal<Any>()
	@JvmField
	var textChanged = Signal<String>()
	@JvmField
	var voiceClicked = Signal<Any>()
	@JvmField
	var clearRequested = Signal<Any>()
	@JvmField
	var retryClicked = Signal<Event>()
	@JvmField
	var useLocationClicked = Signal<Any>()

	private var itemTouchHelper: ItemTouchHelper? = null

	private var focusRequested = false

	/**
	 * Each of these getters runs findViewById again on every access instead of caching, so they
	 * work only once the layout's children have been added.
	 */
	private val myBackButton: ImageButton
		@SuppressLint("WrongViewCast")
		get() = findViewById<ImageButton>(R.id.back_button)

	private val myVoiceButton: View
		@SuppressLint("WrongViewCast")
		get() = findViewById<View>(R.id.voice_button)

	private val myClearButton: View
		@SuppressLint("WrongViewCast")
		get() = findViewById<View>(R.id.clear_button)

	private val mySuggestionsSection: View
		@SuppressLint("WrongViewCast")
		get() = findViewById(R.id.suggestions_section)

	private val mySeparator: View
		@SuppressLint("WrongViewCast")
		get() = findViewById(R.id.separator)

	private val myHintSection: View
		@SuppressLint("WrongViewCast")
		get() = findViewById(R.id.hint_section)

	private val myErrorSection: View
		@SuppressLint("WrongViewCast")
		get() = findViewById(R.id.error_section)

	private val myNoResultsSection: View
		@SuppressLint("WrongViewCast")
		get() = findViewById(R.id.no_results_section)

	private val myProgressSection: View
		@SuppressLint("WrongViewCast")
		get() = findViewById(R.id.progress_section)

	private val myEditor: EditTextWithBackListener
		get() = findViewById(R.id.editor)

	private val myErrorMessage: TextView
		@SuppressLint("WrongViewCast")
		get() = findViewById(R.id.erro_message)

	/**
	 * The message and the button are looked up inside their own sections, so the generic ids
	 * message and button resolve only within those sections.
	 */
	private val myNoResultsMessage: TextView
		get() = myNoResultsSection.findViewById(R.id.message)

	private val mySuggestionList: RecyclerView
		get() = findViewById(R.id.suggestion_list)

	private val myButton: Button
		get() = mySuggestionsSection.findViewById(R.id.button)

	/**
	 * This is the view's own belief about the keyboard, not a query of the IME. It is set true
	 * when the show runnable runs or the editor is clicked, and false on IME back or a forced
	 * hide, and hideKeyboard acts only while it is true.
	 */
	private val keyboardVisible: LiveValue<Boolean> = LiveValue(false)

	val searchViewItemCallback = SearchItemCallback()

	private val textWatcher: TextWatcher = object: TextWatcher {
		override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

		}

		// This also runs for programmatic setText calls from setText, reset and clearEditor, so
		// the hint is hidden and textChanged is dispatched for those as well, including with an
		// empty string.
		override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
			if (s.isNotEmpty()) {
				showClearButton()
			} else {
				updateVoiceVisibility()
			}
			myHintSection.visibility = View.GONE
			textChanged.dispatch(s.toString())
		}

		override fun afterTextChanged(s: Editable) {

		}
	}

	private val imeBackListener: EditTextWithBackListener.ImeBackListener = object : EditTextWithBackListener.ImeBackListener {
		override fun onImeBack(view: EditTextWithBackListener?, search_query: String?): Boolean {
			// Records that the user closed the IME with the back key, so a later list drag does
			// not try to hide it again.
			keyboardVisible.value = false
			return false
		}
	}

	// Hides the keyboard as soon as the user starts dragging the list
	private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
		override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
			if (newState != RecyclerView.SCROLL_STATE_DRAGGING) return
			if (!keyboardVisible.value) return
			hideKeyboard(true)
		}
	}

	/**
	 * Posted by showKeyboard. The flag is set true as soon as the request is made, whether or not
	 * the IME actually appears.
	 */
	private val showKeyboardRunnable: Runnable = Runnable {
		val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		inputMethodManager.showSoftInput(myEditor, InputMethodManager.SHOW_IMPLICIT)
		keyboardVisible.value = true
	}

	private var initialized = false

	val isInitialized: Boolean
		get() = this.initialized

	/**
	 * Keeps the helper so showItems() can start a drag on a holder whose handle is touched.
	 */
	fun attachItemTouchHelper(helper: ItemTouchHelper) {
		helper.attachToRecyclerView(mySuggestionList)
		itemTouchHelper = helper
	}

	/**
	 * Rebinds only the row at index, after MiscHelper.flushCache() has run.
	 */
	fun changeItem(index: Int) {
		MiscHelper.flushCache()
		mySuggestionList.adapter?.notifyItemChanged(index)
	}

	/**
	 * The voice and clear buttons are reset before the text is emptied; the text watcher then runs
	 * with empty text and shows the voice button if voice input is enabled.
	 */
	private fun clearEditor() {
		updateVoiceVisibility()
		myEditor.setText("")
	}

	/**
	 * With force false this only logs. Focus is cleared before the window token is used to hide
	 * the IME.
	 */
	fun hideKeyboard(force: Boolean) {
		Logger.logf("LocationSearchView", "hideKeyboard: force=%b", force)
		if (force && keyboardVisible.value) {
			myEditor.clearFocus()
			val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
			inputMethodManager.hideSoftInputFromWindow(myEditor.windowToken, 0)
			keyboardVisible.value = false
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	fun initialize() {
		this.initialized = true
		// Returning true consumes every touch that reaches the panel itself, so touches not taken
		// by child views do not fall through to views underneath.
		setOnTouchListener(OnTouchListener { view, event -> true })


		myEditor.let {
			it.hint = Strings.localize("Location Search")
			it.setOnEditTextImeBackListener(this.imeBackListener)
			it.setOnClickListener { keyboardVisible.value = true }
			it.addTextChangedListener(this.textWatcher)
			it.onFocusChangeListener = it.onFocusChangeListener
		}

		myBackButton.setOnClickListener { this.backClicked.dispatch(null) }

		// Mirrors the back arrow horizontally for right-to-left layouts.
		if (context.resources.getBoolean(R.bool.is_right_to_left)) {
			myBackButton.rotationY = 180f
		}

		myVoiceButton.setOnClickListener { this.voiceClicked.dispatch(null) }

		myClearButton.setOnClickListener { this.resetToDefault() }

		myButton.text = Strings.localize("Use current location")
		// The button disables itself so that repeated taps cannot dispatch twice. It is re-enabled
		// only when setState enters STATE_HOME_SEARCH.
		myButton.setOnClickListener { view ->
			view.isEnabled = false
			this.useLocationClicked.dispatch()
		}
		(myButton as MaterialButton).iconPadding =
			context.resources.getDimensionPixelSize(R.dimen.search_button_icon_padding)
		mySuggestionList.setLayoutManager(LinearLayoutManager(this.context, RecyclerView.VERTICAL, false))
		mySuggestionList.addOnScrollListener(this.scrollListener)
		findViewById<Button>(R.id.search_retry).text = Strings.localize("Retry")
		findViewById<Button>(R.id.search_retry).setOnClickListener { this.retryClicked.dispatch(null) }
		myErrorMessage.text = Strings.localize("Error")
		setState(SearchState.STATE_DEFAULT)

		// personalizedAdsEnabled is read here, once, so a later call to its setter has no effect
		// on this controller.
		val searchHelper = NativeBannerController(personalizedAdsEnabled)
		searchHelper.debugTag = "locations"
		searchHelper.debugEnabled = Config.crashReportingEnabled
		this.searchHelper = searchHelper
	}

	private var personalizedAdsEnabled = false
	/**
	 * Set value before initialize()
	 */
	fun setPersonalizedAdsEnabled(value: Boolean) {
		personalizedAdsEnabled = value
	}

	private var searchHelper: NativeBannerController? = null

	/**
	 * A repeated state returns early. Views changed outside setState, such as the suggestions
	 * shown by showItems, are therefore not reset by entering the same state again, and reset()
	 * hides them explicitly for that reason.
	 */
	fun setState(state: SearchState) {
		MiscHelper.flushCache()
		failIfTrue(state == SearchState.STATE_NOT_SET, "Invalid state")

		if (this.state == state) return
		when(state) {
			SearchState.STATE_DEFAULT -> {
				myErrorSection.visibility = View.GONE
				myProgressSection.visibility = View.GONE
				myNoResultsSection.visibility = View.GONE
				mySuggestionsSection.visibility = View.GONE
				myHintSection.visibility = View.GONE
				mySeparator.visibility = View.GONE

				myButton.visibility = View.GONE
			}
			SearchState.STATE_PROGRESS -> {
				myErrorSection.visibility = View.GONE
				myProgressSection.visibility = View.VISIBLE
				myNoResultsSection.visibility = View.GONE
				mySuggestionsSection.visibility = View.GONE
				myHintSection.visibility = View.GONE
				mySeparator.visibility = View.VISIBLE

				myButton.visibility = View.GONE
			}
			SearchState.STATE_ERROR -> {
				myErrorSection.visibility = View.VISIBLE
				myProgressSection.visibility = View.GONE
				myNoResultsSection.visibility = View.GONE
				mySuggestionsSection.visibility = View.GONE
				myHintSection.visibility = View.GONE
				mySeparator.visibility = View.VISIBLE

				myButton.visibility = View.GONE
			}
			SearchState.STATE_NO_RESULTS -> {
				myErrorSection.visibility = View.GONE
				myProgressSection.visibility = View.GONE
				myNoResultsSection.visibility = View.VISIBLE
				mySuggestionsSection.visibility = View.GONE
				myHintSection.visibility = View.GONE
				mySeparator.visibility = View.VISIBLE

				myButton.visibility = View.GONE
			}
			// Calls showItems with an empty list, which makes the suggestions section and
			// separator visible. The error, progress and no-results sections are not touched and
			// keep whatever visibility they had.
			SearchState.STATE_HOME_SEARCH -> {
				setEditorHint(Strings.localize("Home"))
				showItems(ArrayList())

				myButton.isEnabled = true
				myButton.visibility = View.VISIBLE
			}
			// Only reveals the button and leaves every section and the button's enabled flag as
			// they were.
			SearchState.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION -> {
				myButton.visibility = View.VISIBLE
			}
			else -> throw IllegalArgumentException("Unknown state $state")
		}
		// Stored only after a branch has succeeded, so an unknown state throws and leaves the
		// previous state in place.
		this.state = state
	}

	/**
	 * The clear button runs this. The editor is emptied, which fires textChanged with "", then the
	 * default hint replaces any "Home" hint, and only then are listeners told through
	 * clearRequested.
	 */
	fun resetToDefault() {
		setState(SearchState.STATE_DEFAULT)
		clearEditor()
		updateEditorHint()
		clearRequested.dispatch(null)
	}

	/**
	 * Tear-down. The signals are cleared before reset(), so the empty text that reset writes is
	 * not dispatched to anyone.
	 */
	fun clearSearch() {
		(mySuggestionList.adapter as? SuggestionAdapter)?.clearItems()

		this.useLocationClicked.clear()
		this.backClicked.clear()
		this.clearRequested.clear()
		this.textChanged.clear()
		this.voiceClicked.clear()
		this.retryClicked.clear()

		this.searchViewItemCallback.clear()
		this.keyboardVisible.removeObservers()

		this.searchHelper?.dispose()

		this.reset()
	}

	/**
	 * Unlike resetToDefault, this neither restores the editor hint nor dispatches clearRequested.
	 * If the state is already DEFAULT, setState returns early, so the two explicit hides below are
	 * what remove shown suggestions.
	 */
	fun reset() {
		MiscHelper.flushCache()
		hideKeyboard(true)
		myEditor.setText("")
		setState(SearchState.STATE_DEFAULT)
		mySuggestionsSection.visibility = View.GONE
		mySeparator.visibility = View.GONE
		updateVoiceVisibility()
	}

	/**
	 * focusRequested holds value only while requestFocus runs and is false again once it returns.
	 */
	fun requestEditorFocus(value: Boolean) {
		focusRequested = value
		MiscHelper.flushCache()
		myEditor.requestFocus()
		focusRequested = false
	}


	private fun showClearButton() {
		myVoiceButton.visibility = View.GONE
		myClearButton.visibility = View.VISIBLE
	}

	/**
	 * With voice disabled, empty text shows neither button.
	 */
	private fun updateVoiceVisibility() {
		myVoiceButton.visibility = if (voiceEnabled) View.VISIBLE else View.GONE
		myClearButton.visibility = View.GONE
	}

	/**
	 * Only the voice button is changed here. The clear button keeps its current visibility.
	 */
	fun setVoiceEnabled(enabled: Boolean) {
		MiscHelper.flushCache()
		this.voiceEnabled = enabled
		myVoiceButton.visibility = if (enabled) View.VISIBLE else View.GONE
	}

	private fun showVoiceButton() {
		myVoiceButton.visibility = View.VISIBLE
		myClearButton.visibility = View.GONE
	}

	/**
	 * The text is set before the state, so when the state is already STATE_ERROR the message still
	 * updates even though setState returns early.
	 */
	fun showError(message: String?) {
		MiscHelper.flushCache()
		myErrorMessage.text = message
		setState(SearchState.STATE_ERROR)
	}

	fun showNoResults(message: String?) {
		MiscHelper.flushCache()
		myNoResultsMessage.text = message
		setState(SearchState.STATE_NO_RESULTS)
	}

	/**
	 * A negative index asks the adapter to rebind every row instead of animating one insertion.
	 */
	fun onItemInserted(index: Int) {
		if (index >= 0) {
			mySuggestionList.adapter?.notifyItemInserted(index)
		} else {
			mySuggestionList.adapter?.notifyDataSetChanged()
		}
	}

	fun removeItem(index: Int) {
		mySuggestionList.adapter?.notifyItemRemoved(index)
	}

	fun moveItem(fromIndex: Int, toIndex: Int) {
		MiscHelper.flushCache()
		mySuggestionList.adapter?.notifyItemMoved(fromIndex, toIndex)
	}

	fun setEditorHint(hint: String?) {
		myEditor.hint = hint
	}

	fun updateEditorHint() {
		myEditor.hint = Strings.localize("Location Search")
	}

	/**
	 * Moves the cursor to the end of non-empty text. The text watcher fires either way.
	 */
	fun setText(text: String) {
		MiscHelper.flushCache()
		myEditor.setText(text)
		if (text.isNotEmpty()) {
			myEditor.setSelection(myEditor.text?.length ?: 0)
		}
	}


	fun swapItems(fromIndex: Int, toIndex: Int) {
		Logger.logf("LocationSearchView", "swapItems: %d -> %d", fromIndex, toIndex)
		mySuggestionList.adapter?.notifyItemMoved(fromIndex, toIndex)
	}

	/**
	 * Gives -1 while no adapter exists, that is, before the first showItems, and 0 for an empty
	 * list.
	 */
	val itemCount: Int
		get() = mySuggestionList.adapter?.itemCount ?: -1

	/**
	 * Builds a new adapter each time instead of updating the old one. A holder whose handle is
	 * touched starts a drag if a touch helper is attached, and is highlighted 100 ms later.
	 */
	fun showItems(aItems: List<StateFlags>) {
		Logger.logf("LocationSearchView", "showItems: count=%d", aItems.size)
		MiscHelper.flushCache()
		val items = SuggestionItems(aItems)
		mySuggestionList.adapter =
			SuggestionAdapter(searchViewItemCallback, checkNotNull(searchHelper), items).also {
				it.onViewHolderBound = { holder ->
					itemTouchHelper?.startDrag(holder)
					handler.postDelayed({ holder.highlight(true) }, 100L)
				}
			}
		// This changes visibility without changing state. In STATE_PROGRESS, for example, the
		// progress section stays visible next to the list.
		mySuggestionsSection.visibility = View.VISIBLE
		mySeparator.visibility = View.VISIBLE
	}

	fun showKeyboard() {
		MiscHelper.flushCache()
		Logger.log("LocationSearchView", "showKeyboard:")
		// Posted on the editor with a 100 ms delay, so keyboardVisible becomes true only after the
		// runnable runs.
		myEditor.postDelayed(showKeyboardRunnable, 100)
	}

	fun scrollToPosition(index: Int) {
		mySuggestionList.scrollToPosition(index)
	}

	fun getState(): SearchState = state

	/**
	 * The hint stays visible until the next text change or any setState branch that hides it.
	 */
	fun showHint(hint: String?) {
		myHintSection.visibility = View.VISIBLE
		myHintSection.findViewById<TextView>(R.id.search_hint_text).text = hint
	}

	fun getKeyboardVisible(): LiveValue<Boolean> = keyboardVisible

	/**
	 * Holds the caller's list object itself, so the notify wrappers only make sense when the
	 * caller changed that same list.
	 */
	private class SuggestionItems(private val list: List<StateFlags>) : SuggestionItemsProvider {
		override fun getItems(): List<StateFlags> = list
	}

	companion object
}
