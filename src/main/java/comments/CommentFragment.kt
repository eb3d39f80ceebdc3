/*
 * Runs the comment editor: it binds views through CommentBinding, sends text to a
 * CommentsViewModel shared with the parent fragment, and reacts to that model's status callback.
 * The host must call setContainer (or bindView) first, because showEditor, hideEditor,
 * handleBackPress and isEditorVisible read the lateinit binding. showEditor records the target and
 * opens the editor with the keyboard, and the send button posts a comment or a reply. A PROGRESS
 * status locks input, SUCCESS closes the editor and ERROR shows a toast. visibilityListener hears
 * false when the editor opens and true when it closes.
 */
package comments

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.comments.viewmodel.CommentsViewModel
import app.comments.viewmodel.LogEntry
import app.state3.RequestStatus
import i18n.Strings
import ui.ViewUtils
import yo.lib.mp.ui.view.EditTextWithBackListener

class CommentFragment : Fragment() {
    /**
     * Stays null until bindView, and the safe calls on it do nothing before then.
     */
    private var viewModel: CommentsViewModel? = null
    private lateinit var binding: CommentBinding
    private var isEditing = false
    /**
     * Set by showEditor and never cleared by hideEditor, so it keeps the last target until
     * showEditor replaces it.
     */
    private var currentTarget: LogEntry? = null
    private var visibilityListener: ((Boolean) -> Unit)? = null

    fun bindView(view: ViewGroup) {
        val ownerActivity = requireActivity()
        // Scoped to the parent fragment, so any fragment under the same parent asking for
        // CommentsViewModel gets this same instance.
        viewModel = ViewModelProvider(requireParentFragment()).get(CommentsViewModel::class.java)
        // Any status other than PROGRESS shows the button and re-enables the input again; the
        // ERROR toast uses the activity captured when binding.
        viewModel?.onStateChanged = { status ->
            val isVisible = status == RequestStatus.PROGRESS
            ViewUtils.setVisible(binding.progress, isVisible)
            ViewUtils.setVisible(binding.button, !isVisible)
            binding.editText.isEnabled = !isVisible
            if (status == RequestStatus.SUCCESS) {
                hideEditor()
            }
            if (status == RequestStatus.ERROR) {
                Toast.makeText(ownerActivity, "Error", Toast.LENGTH_LONG).show()
            }
        }

        binding = CommentBinding(view)
        // Focus changes drive the background dimming in onEditFocusChange.
        binding.editText.setOnFocusChangeListener { view, hasFocus -> onEditFocusChange(view, hasFocus) }

        binding.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s == null) return
                // Whitespace doesn't count as text, so "  " trims to empty and keeps the button
                // disabled.
                val hasText = s.trim().isNotEmpty()
                binding.button.isEnabled = hasText
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        // Closes the editor when the edit text reports its back callback, and returns false to
        // that listener.
        binding.editText.setOnEditTextImeBackListener { editTextBack, text -> hideEditor(); return@setOnEditTextImeBackListener false }
        binding.button.setOnClickListener { view -> onSendClicked(view) }
        // This initial check ignores whitespace, like the watcher, so restored whitespace-only text
        // leaves sending disabled.
        val hasText = !binding.editText.text.isNullOrBlank()
        binding.button.isEnabled = hasText
    }

    override fun onDestroyView() {
        viewModel?.onStateChanged = null
        visibilityListener = null
        super.onDestroyView()
    }

    private fun onEditFocusChange(view: View, hasFocus: Boolean) {
        // Starts transparent. The touch listener set below stays on after focus is lost, so later
        // background touches still reach handleBackPress.
        var color = Color.parseColor("#00000000")
        // Dim the background while the editor is focused or a comment is being sent
        if (hasFocus || ViewUtils.isVisible(binding.progress)) {
            color = Color.parseColor("#66000000")
            binding.editBackground.setOnTouchListener { v, event ->
                return@setOnTouchListener onEditTouch(v, event)
            }
        }
        binding.editBackground.setBackgroundColor(color)
    }

    private fun onEditTouch(view: View, event: MotionEvent): Boolean {
        // A touch on the dimmed background counts as a back press and is consumed only when
        // handleBackPress consumes it.
        return handleBackPress()
    }

    private fun onSendClicked(view: View) {
        // Leading and trailing whitespace is removed before sending.
        val text = binding.editText.text?.let { it.trim().toString() }
        // The reply editor has the target that showEditor set; the new-comment editor has none.
        val target = currentTarget
        if (target == null) viewModel?.onSendComment(text.toString()) else viewModel?.onSendReply(text.toString(), target)
    }

    /**
     * Binds the editor to the views under container.
     */
    fun setContainer(container: View) = bindView(container as ViewGroup)

    /**
     * Lets the user type and send, or not (while a comment is being sent).
     */
    fun setInputEnabled(enabled: Boolean) {
        // Before bindView the lateinit binding would throw on access, so calls this early are
        // ignored.
        if (!this::binding.isInitialized) return
        binding.editText.isEnabled = enabled
        // Follows the watcher's rule: sending also needs non-blank text, so enabling input with an
        // empty field leaves the button off.
        binding.button.isEnabled = enabled && !binding.editText.text.isNullOrBlank()
    }

    fun setVisibilityListener(listener: ((Boolean) -> Unit)?) {
        visibilityListener = listener
    }

    fun showEditor(target: LogEntry, message: String?) {
        val context = requireContext()
        currentTarget = target
        // Null or "" hides both the quoted message and its divider; any other string shows them.
        val hasMessage = message.isNullOrEmpty().not()
        ViewUtils.setVisible(binding.toView, hasMessage)
        ViewUtils.setVisible(binding.divider, hasMessage)
        if (hasMessage) {
            binding.toView.text = message
        }
        binding.editControl.visibility = View.VISIBLE
        // Clears any earlier draft, so each opening starts empty and the watcher disables the
        // button.
        binding.editText.setText("")
        binding.editText.requestFocus()
        binding.editText.hint = Strings.localize("Add a comment")
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(binding.editText, 1)
        isEditing = true
        visibilityListener?.invoke(false)
    }

    // Returns true when the touch or back event was consumed by the editor
    private fun handleBackPress(): Boolean {
        // While a send is in progress, back and background touches are swallowed and the editor
        // stays open until the status callback runs.
        if (ViewUtils.isVisible(binding.progress)) {
            return true
        }
        // Otherwise an open editor is closed and the event consumed; false leaves the back press
        // to the caller.
        if (binding.editControl.visibility == View.VISIBLE) {
            hideEditor()
            return true
        }
        return false
    }

    fun hideEditor() {
        binding.editText.clearFocus()
        val imm = binding.editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.editText.windowToken, 0)
        binding.editControl.visibility = View.GONE
        // Resets the dim here directly, since clearing focus alone isn't relied on to undo it.
        binding.editBackground.setBackgroundColor(Color.parseColor("#00000000"))
        isEditing = false
        visibilityListener?.invoke(true)
    }

    fun isEditorVisible(): Boolean {
        // Reads the live visibility of editControl rather than isEditing.
        return ViewUtils.isVisible(binding.editControl)
    }

    companion object {

    }

}
