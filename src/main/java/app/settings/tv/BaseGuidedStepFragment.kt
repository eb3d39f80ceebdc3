/*
 * Leanback guided-step screens built on this base build no content until the hosting activity
 * reports it is ready. Each creation callback checks isHostReady first. If the host is not ready,
 * the guidance becomes a fixed placeholder, no actions are added and onYoCreate is skipped.
 * Otherwise the work goes to the abstract hooks that subclasses implement. Start, stop and destroy
 * are logged under a tag that defaults to the class's simple name.
 */
package app.settings.tv

import android.os.Bundle
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import app.activity.FragmentHostActivity
import app.core2.writeLog
import yo.app.R

@Suppress("deprecation")
abstract class BaseGuidedStepFragment : GuidedStepSupportFragment() {
    /**
     * Anonymous subclasses have no simple name, so they get the fixed tag instead.
     */
    private val logTag: String = this::class.simpleName ?: "TvGuidedStepFragment"

    open fun onYoCreate(savedInstanceState: Bundle?) {
        // override in derived class
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        if (isHostReady().not()) {
            return GuidanceStylist.Guidance("YoWindow", null, getString(R.string.app_name), null)
        }

        return createGuidance(savedInstanceState)
    }

    protected fun isHostReady(): Boolean {
        val activity = requireActivity()
        // Returns false both for any other activity type and for a FragmentHostActivity whose
        // async setup is not done. requireActivity throws if the fragment is not attached.
        return activity is FragmentHostActivity<*> && activity.isAsyncReady()
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        if (isHostReady().not()) {
            return
        }

        onCreateGuidedActions(actions, savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!isHostReady()) return

        onYoCreate(savedInstanceState)
    }

    override fun onDestroy() {
        writeLog(getLogTag(), "onDestroy")
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        writeLog(getLogTag(), "onStart")
    }

    override fun onStop() {
        writeLog(getLogTag(), "onStop")
        super.onStop()
    }

    abstract fun onCreateGuidedActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?)
    abstract fun createGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance
    abstract fun isGuidanceEnabled(): Boolean

    protected open fun getLogTag(): String = logTag

    protected fun popFragment() {
        parentFragmentManager.popBackStack()
    }
}
