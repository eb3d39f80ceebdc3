package yo.lib.mp.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.appcompat.widget.AppCompatEditText

/**
 * EditText that tells a listener when the Back key closes the soft keyboard (onKeyPreIme).
 * The listener returns true when it has handled the key.
 */
class EditTextWithBackListener @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    fun interface ImeBackListener {
        fun onImeBack(view: EditTextWithBackListener?, text: String?): Boolean
    }

    private var imeBackListener: ImeBackListener? = null

    fun setOnEditTextImeBackListener(listener: ImeBackListener?) {
        imeBackListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        val listener = imeBackListener
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && listener != null) {
            if (listener.onImeBack(this, text?.toString())) return true
        }
        return super.onKeyPreIme(keyCode, event)
    }
}
