@file:JvmName("TextFieldAccessors")

package text2

// Accessor-style forms of the text field's properties, for the Kotlin callers that use them.
fun TextField.setText(value: String) {
    text = value
}

fun TextField.getText(): String = text
