/*
 * Gives typed access to the comment editor's child views inside root. Each property calls
 * findViewById on every read instead of caching, so a read always reflects root's current
 * children.
 */
package comments

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import yo.app.R
import yo.lib.mp.ui.view.EditTextWithBackListener

/**
 * Holds only root, so reading a property is a tree search under root each time.
 */
internal class CommentBinding(private val root: ViewGroup) {
    val button: View
        get() = root.findViewById(R.id.button)

    val divider: View
        get() = root.findViewById(R.id.divider)

    val editText: EditTextWithBackListener
        get() = root.findViewById(R.id.edit)

    val editBackground: View
        get() = root.findViewById(R.id.edit_background)

    val editControl: View
        get() = root.findViewById(R.id.edit_control)

    val progress: View
        get() = root.findViewById(R.id.progress)

    val toView: TextView
        get() = root.findViewById(R.id.to)

    companion object {

    }
}
