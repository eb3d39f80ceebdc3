/*
 * Base activity that holds off building its screen until a ReadinessGate reports ready, then sets
 * up content and puts one fragment of type F into an optional container. onCreate checks the gate
 * and drops a restored fragment that cannot be reused. It then either runs onHostReady at once or
 * registers it through whenReady. onHostReady lays out the content and either reuses the fragment
 * already in the container or creates one through createFragment. The flags hostReady and
 * destroyed are shared by the lifecycle methods and the deferred callback, so nothing is built
 * after destruction and the destroy hooks run only on a host that was set up.
 */
package app.activity

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import log.Logger
import core.AppHolder
import app.device.DeviceQuirks
import app.core2.Callback2
import app.core2.Config
import app.core2.CrashReporter
import app.core2.ReadinessGate
import i18n.Strings
import yo.app.R
import yo.lib.mp.model.StoreUtil

@Suppress("LeakingThis")
abstract class FragmentHostActivity<F : Fragment?> : FragmentActivity {
    /**
     * Set only by the ready callback, and read by onDestroy to decide whether onPreDestroy and
     * onPostDestroy run.
     */
    private var hostReady = false
    private var destroyed = false
    /**
     * Keeps the creation bundle until a fragment is attached, because setupContent and
     * createFragment may run later from the async callback, after onCreate has returned.
     */
    private var savedState: Bundle? = null
    private var fragment: F? = null
    /**
     * -1 means no container: no fragment is looked up, removed or attached, and back presses go
     * straight to goBack.
     */
    private var fragmentContainerId = -1
    private val asyncResources: ReadinessGate
    protected var logTag: String? = null
    /**
     * Read only in onHostReady, where it must be true for the light navigation bar flag to be set.
     */
    private var recreateOnReady = true

    constructor(asyncResources: ReadinessGate) {
        this.asyncResources = asyncResources
        Logger.log("YoFragmentActivity()")
        logTag = this::class.simpleName
        DeviceQuirks.setEnabled(true)
    }

    constructor(asyncResources: ReadinessGate, fragmentContainerId: Int) : this(asyncResources) {
        this.fragmentContainerId = fragmentContainerId
    }

    protected abstract fun setupContent(savedInstanceState: Bundle?)
    protected open fun createFragment(savedInstanceState: Bundle?): F? {
        return null
    }

    override fun onBackPressed() {
        // When resources are not ready, goBack runs here and back handling ends.
        if (!isAsyncReady()) {
            goBack()
            return
        }
        // Only a BaseFragment in the container gets the back press first; if it returns true the
        // event is consumed and goBack is skipped.
        var screen2: BaseFragment? = null
        if (fragmentContainerId != -1) {
            val screen = supportFragmentManager.findFragmentById(fragmentContainerId)
            if (screen is BaseFragment) {
                screen2 = screen
            }
        }
        if (screen2 != null && screen2.onBackPressed()) return
        goBack()
    }

    override fun finish() {
        Logger.log(javaClass.simpleName + ".finish()")
        super.finish()
    }

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedState = savedInstanceState
        Logger.logEvent(javaClass.simpleName + ".onCreate()")
        val ready = asyncResources.isReady()
        val fragmentCurrent = if (fragmentContainerId != -1) {
            supportFragmentManager.findFragmentById(fragmentContainerId)
        } else null
        var removeCurrent = false

        // A restored fragment is kept only when resources are ready and, for a BaseFragment,
        // isRestorable is true. For example, ready with a restorable fragment keeps it, while not
        // ready removes any fragment whatever its type.
        if (fragmentCurrent is BaseFragment) {
            if (!fragmentCurrent.isRestorable()) {
                removeCurrent = true
            }
        }

        if (fragmentCurrent != null && (!ready || removeCurrent)) {
            Logger.log(javaClass.simpleName + ".onCreate(): removing current fragment")
            // commitNow removes the fragment synchronously, so the lookup in onHostReady sees an
            // empty container and attachFragment builds a fresh fragment.
            supportFragmentManager.beginTransaction().remove(fragmentCurrent).commitNow()
        }
        if (ready && fragmentCurrent != null) {
            fragment = fragmentCurrent as F
        }
        val onReady = Callback2 {
            // The gate can fire after the activity was destroyed; returning here keeps
            // setupContent from running on a destroyed activity.
            if (destroyed) return@Callback2
            hostReady = true
            onHostReady()
        }

        if (ready) {
            onReady.run()
        } else {
            asyncResources.whenReady(onReady)
        }
    }

    @SuppressLint("WrongConstant")
    private fun onHostReady() {
        Logger.log(javaClass.simpleName + ".onHostReady(): " + destroyed)
        if (destroyed) return
        // When a resource is reported missing, setupContent never runs; only the dialog is shown,
        // and it finishes the activity.
        val notFoundResources = AppHolder.missingResource != null
        if (notFoundResources) {
            showUnsupportedDialog()
            return
        }
        setupContent(savedState)
        // The light navigation bar needs API 29 or higher, recreateOnReady still true and the
        // dark_navigation_bar resource false.
        if (Build.VERSION.SDK_INT>=29 && recreateOnReady && !resources.getBoolean(R.bool.dark_navigation_bar)) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }

        // Without a container there is nothing to attach, and a finishing activity also gets no
        // fragment.
        if (fragmentContainerId == -1) return
        if (isFinishing) return
        // here we attach fragment either existent restored or newly created
        fragment = supportFragmentManager.findFragmentById(fragmentContainerId) as F?

        if (fragment != null) {
            return
        }

        attachFragment()
    }

    private fun showUnsupportedDialog() {
        val builder = AlertDialog.Builder(this)
        val title = ":( " + AppHolder.missingResource
        builder.setMessage(Strings.translate("This version of the app is not compatible with your device.") + " " + Strings.translate("Please, install YoWindow from Google Play."))
        builder.setTitle(title)
        // Opens the store product page in a new task and finishes this activity; dismissing the
        // dialog any other way finishes it too.
        builder.setPositiveButton(Strings.translate("Open Google Play")) { _, _ ->
            val googleIntent = Intent(Intent.ACTION_VIEW)
            googleIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            googleIntent.data = Uri.parse(StoreUtil.getProductPageUrl())
            startActivity(googleIntent)
            finish()
        }
        CrashReporter.recordException(RuntimeException("Resource NOT found dialog shown"))
        val dialog = builder.create()
        dialog.setOnDismissListener { finish() }
        dialog.show()
    }

    private fun attachFragment() {
        val fragment = createFragment(savedState)
       // A null from createFragment leaves the container empty and keeps savedState as it was.
       if (fragment == null) return

        this.fragment = fragment
        // commit is asynchronous, so the fragment shows up in the container only once the
        // transaction has run.
        supportFragmentManager.beginTransaction().replace(fragmentContainerId, fragment).commit()
        savedState = null
    }


    override fun onStart() {
        super.onStart()
        if (verbose) Logger.log(javaClass.simpleName + ".onStart()")
    }

    override fun onStop() {
        if (verbose)Logger.log(javaClass.simpleName + ".onStop()")
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        if (verbose) Logger.log(javaClass.simpleName + ".onResume()")
    }

    override fun onPause() {
        if (verbose)Logger.log(javaClass.simpleName + ".onPause()")
        super.onPause()
    }

    override fun onDestroy() {
        if (verbose)Logger.log(javaClass.simpleName + ".onDestroy()")
        // A second onDestroy throws when crash reporting is enabled and is otherwise ignored;
        // destroyed is set before super so a late ready callback also stops.
        if (destroyed) {
            if (Config.crashReportingEnabled) throw RuntimeException("Already destroyed")
            return
        }
        destroyed = true
        // The pre and post hooks wrap super.onDestroy and run only when onHostReady was reached.
        if (hostReady) {
            onPreDestroy()
        }
        super.onDestroy()
        if (hostReady) {
            onPostDestroy()
        }
        fragment = null
    }

    protected fun onPreDestroy() {}
    protected fun onPostDestroy() {}

    fun isAsyncReady(): Boolean {
        return asyncResources.isReady()
    }

    protected fun goBack() {
        exitAppOnBack()
    }

    @TargetApi(29)
    private fun exitAppOnBack() {
        // Only on API level 29 exactly, for a task root with an empty back stack, does the
        // activity finish with its exit transition; every other case uses the default back
        // handling.
        if (Build.VERSION.SDK_INT == 29 && isTaskRoot && supportFragmentManager.backStackEntryCount == 0) {
            finishAfterTransition()
        } else super.onBackPressed()
    }

    companion object {
        /**
         * Off by default; when on, it logs the start, stop, resume, pause and destroy callbacks.
         */
        private var verbose = false

        init {
            // Runs once when the class is first loaded, enabling AppCompat vector drawables from
            // resources before any host is created.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
