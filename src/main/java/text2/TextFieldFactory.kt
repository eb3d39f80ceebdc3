/*
 * Builds TextField instances as DefaultTextField, with or without an explicit font manager.
 */
package text2

import textfield.DefaultTextField

object TextFieldFactory {
    fun createTextField(fontManager: FontManager, style: FontStyle): TextField {
        return DefaultTextField(fontManager, style)
    }

    fun createTextField(style: FontStyle): TextField {
        return DefaultTextField(style)
    }

}
