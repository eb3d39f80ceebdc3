package cardui

import android.annotation.SuppressLint
import android.view.Menu
import androidx.appcompat.view.menu.MenuBuilder

/**
 * The landscape card's options menu style: the overflow items show their icons too.
 */
object MenuStyle {
    @SuppressLint("RestrictedApi")
    fun apply(menu: Menu) {
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
    }
}
