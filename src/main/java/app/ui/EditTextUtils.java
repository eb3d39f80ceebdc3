/*
 * Moves focus to an EditText and puts the cursor after its last character; focusAndShowKeyboard
 * does the same and then asks the input method service to show the soft keyboard.
 */
package app.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EditTextUtils {
    public static void focusAndSelectEnd(EditText editText) {
        Editable text = editText.getText();
        boolean isNullOrEmpty = text == null || TextUtils.isEmpty(text.toString());
        editText.requestFocus();
        // No selection is set for null or empty text, but focus is still requested.
        if (!isNullOrEmpty) {
            editText.setSelection(text.toString().length());
        }
    }

    public static void focusAndShowKeyboard(EditText editText) {
        Editable text = editText.getText();
        boolean isNullOrEmpty = text == null || TextUtils.isEmpty(text.toString());
        // Focus is taken before showSoftInput because the input method shows the keyboard for the
        // focused view.
        editText.requestFocus();
        if (!isNullOrEmpty) {
            editText.setSelection(text.toString().length());
        }
        ((InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
}
