package app.activity

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment

/**
 * Base of the app's screens. Subclasses build their view in doCreateView and release what they
 * hold in doDestroy; the hosting activity forwards back presses, new intents, its resume and its
 * window focus.
 */
abstract class BaseFragment : Fragment() {
    /**
     * Name used in the log.
     */
    var fragmentName: String? = null

    /**
     * Tag of this fragment's log lines.
     */
    var logTag: String = "BaseFragment"

    /**
     * An immersive screen hides the system bars while it is resumed.
     */
    open val isImmersive: Boolean
        get() = true

    open fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = null

    open fun doDestroy() {}

    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return doCreateView(inflater, container, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        val window = activity?.window ?: return
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        if (isImmersive) {
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    override fun onDestroy() {
        doDestroy()
        super.onDestroy()
    }

    /**
     * Returns true when the fragment has handled the back press itself.
     */
    open fun onBackPressed(): Boolean = false

    fun consumesBack(): Boolean = onBackPressed()

    /** Shows the title in the host activity's title (and its action bar). */
    fun setTitle(title: String?) {
        activity?.title = title
    }

    /**
     * A fragment that can not be restored after the process was killed is removed by its host.
     */
    open fun isRestorable(): Boolean = true

    open fun handleNewIntent(intent: Intent) {}

    open fun onHostResume() {}

    open fun setWindowFocus(hasFocus: Boolean) {}

    companion object {
        /**
         * Set by the app host once its start-up is through.
         */
        @JvmField
        var ready = false
    }
}
