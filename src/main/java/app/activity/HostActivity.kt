/*
 * Base AppCompat activity that holds off building its screen until either a ReadinessGate or a
 * TaskGate signals ready, then calls onHostCreate and puts one fragment of type F into an optional
 * container. onCreate registers a lifecycle listener, checks readiness and removes a restored
 * fragment that cannot be reused. It then either runs onHostReady at once or hands it to the
 * gate's whenReady. onHostReady activates the listener, builds the content and reuses the
 * container's fragment or creates one through createFragment; replaceFragment and
 * replaceFragmentAnimated swap it later. The ready and destroyed flags are shared by the lifecycle
 * methods and the deferred callback, and isAsyncReady exposes the same readiness test to back
 * handling and to dialog fragments.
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
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import log.Logger
import core.AppHolder
import app.core2.Callback2
import app.core2.Config
import app.core2.CrashReporter
import app.core2.ReadinessGate
import app.core2.TaskGate
import i18n.Strings
import app.state2.AppServices
import yo.app.R
import rs.lib.mp.event.Event
import yo.lib.YoActivityCallbackListener
import yo.lib.mp.model.StoreUtil

abstract class HostActivity<F : Fragment> : AppCompatActivity {
    /**
     * Created in onCreate after the missing-resource check and switched active in onHostReady.
     */
    private lateinit var onActivityStartListener: YoActivityCallbackListener
    private var started = false
    /**
     * When null, readiness comes from taskAsyncAccess instead; each pair of constructors sets one
     * of the two.
     */
    private val asyncResources: ReadinessGate?
    private var ready = false
    private var destroyed = false
    private var savedState: Bundle? = null
    /**
     * JvmName renames the generated getter so it does not clash on the JVM with the explicit
     * getFragment() below.
     */
    @get:JvmName("fragmentValue")
    var fragment: F? = null
        protected set
    /**
     * -1 means no container, so no fragment is looked up, removed or attached.
     */
    private var containerId = -1
    private lateinit var taskAsyncAccess: TaskGate
    /**
     * Must stay true for onHostReady to request a light navigation bar.
     */
    protected var immersiveEnabled = true

    constructor(asyncResources: ReadinessGate?) {
        this.asyncResources = asyncResources
    }

    constructor(asyncResources: ReadinessGate?, containerId: Int) {
        this.asyncResources = asyncResources
        this.containerId = containerId
    }
    constructor(taskAsyncAccess: TaskGate) {
        asyncResources = null
        this.taskAsyncAccess = taskAsyncAccess
    }

    constructor(taskAsyncAccess: TaskGate, containerId: Int) : this(taskAsyncAccess) {
        this.containerId = containerId
    }

    protected abstract fun onHostCreate(savedInstanceState: Bundle?)
    protected open fun createFragment(savedInstanceState: Bundle?): F? {
        return null
    }

    override fun onBackPressed() {
        if (!isAsyncReady()) {
            goBack()
            return
        }
        // A missing container or a fragment that is not a BaseFragment gives null, so goBack runs.
        val fragment = (if (containerId != -1) supportFragmentManager.findFragmentById(containerId) else null) as? BaseFragment
        if (fragment != null && fragment.onBackPressed()) return
        goBack()
    }

    protected open fun onPreCreate(savedInstanceState: Bundle?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onPreCreate sees the bundle before any readiness check or missing-resource dialog.
        onPreCreate(savedInstanceState)
        savedState = savedInstanceState

        Logger.log(javaClass.simpleName + ".onCreate(): intent -> " + intent)
        // A missing resource ends onCreate here, with no listener, no fragment handling and no
        // ready callback; only the dialog is shown, and it finishes the activity.
        if (AppHolder.missingResource != null) {
            showUnsupportedDialog()
            return
        }

        onActivityStartListener = YoActivityCallbackListener(lifecycle)
        // ReadySignalHandler is added to pendingEvent and refreshes the ongoing notification when
        // that event fires. The listener follows the lifecycle but is only switched active in
        // onHostReady.
        onActivityStartListener.pendingEvent.add(ReadySignalHandler)
        lifecycle.addObserver(onActivityStartListener)

        var ready = false
        var removeCurrent = false
        // Readiness comes from the ReadinessGate when one was given, and otherwise from whether
        // the task gate is done.
        if (asyncResources != null) {
            ready = asyncResources.isReady()
        }
        if (asyncResources == null) {
            ready = taskAsyncAccess.isDone
        }

        val fragmentCurrent = if (containerId != -1) supportFragmentManager.findFragmentById(containerId) else null

        // A restored fragment is kept only when resources are ready and, for a BaseFragment,
        // isRestorable is true. For example, ready with a non-restorable BaseFragment removes it,
        // and onHostReady then creates a new one.
        if (fragmentCurrent is BaseFragment) {
            val st = fragmentCurrent
            if (st.isRestorable()) {
                removeCurrent = false
            } else {
                removeCurrent = true
            }
        }
        if (fragmentCurrent != null && (!ready || removeCurrent)) {
            Logger.log(javaClass.simpleName + ".onCreate(): removing current fragment")
            // commitNow runs synchronously, so the lookup in onHostReady already sees the
            // container empty.
            supportFragmentManager.beginTransaction().remove(fragmentCurrent).commitNow()
        }
        if (ready && fragmentCurrent != null) {
            fragment = fragmentCurrent as F
        }

        val onReady = Callback2 {
            // The gate may fire after destruction, and setup is skipped in that case.
            if (destroyed) {
                return@Callback2
            }
            // Sets the field, not the local ready from onCreate; this field is what onDestroy
            // checks.
            this.ready = true;
            onHostReady()
        }

        if (ready) {
            onReady.run()
            // Returning here keeps onReady from also being registered with a gate.
            return
        }

        if (asyncResources != null) {
            asyncResources.whenReady(onReady)
        }
        if (asyncResources == null) {
            // This listener only logs the end of the task when debug is on; whenReady below is
            // what runs onReady.
            if (!taskAsyncAccess.isDone) {
                if (debug) Logger.logTagged(javaClass.simpleName, "waiting for taskAsyncAccess ...")
                val onAsyncTaskFinish: (Event) -> Unit = {
                    if (debug) {
                        Logger.logTagged(javaClass.simpleName, "taskAsyncAccess finished");
                    }
                }
                taskAsyncAccess.task.onFinishSignal.listen(onAsyncTaskFinish);
            }
            taskAsyncAccess.whenReady(onReady)
        }
    }

    @SuppressLint("WrongConstant")
    private fun onHostReady() {
        if (debug) Logger.logTagged(javaClass.simpleName, "onHostReady: " + destroyed)
        if (destroyed) return
        // The listener is activated before onHostCreate, so pending events are handled while the
        // content is built.
        onActivityStartListener.setActive(true)
        onHostCreate(savedState)
        // The light navigation bar needs API 29 or higher, immersiveEnabled true and the
        // dark_navigation_bar resource false.
        if (Build.VERSION.SDK_INT >= 29 && immersiveEnabled && !resources.getBoolean(R.bool.dark_navigation_bar)) {

            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }

        // Without a container, or while finishing, no fragment is attached.
        if (containerId == -1) return
        if (isFinishing) return
        // here we attach fragment either existent restored one or newly created

        fragment = supportFragmentManager.findFragmentById(containerId) as F?

        if (fragment != null) {
            return
        }
        attachDefaultFragment()
    }

    private fun showUnsupportedDialog() {
        val builder = AlertDialog.Builder(this)
        val title = ":( " + AppHolder.missingResource
        builder.setMessage(Strings.translate("This version of the app is not compatible with your device.") + " " + Strings.translate("Please, install YoWindow from Google Play."))
        builder.setTitle(title)
        // Opens the store product page in a new task and finishes this activity; any other
        // dismissal also finishes it.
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

    private fun attachDefaultFragment() {
        // The fragment field is assigned even when createFragment returns null, and savedState is
        // cleared after this first attempt.
        val fragment = createFragment(savedState)
        this.fragment = fragment
        if (fragment != null) {
            supportFragmentManager.beginTransaction().replace(containerId, fragment).commit()
        }
        savedState = null
    }

    /**
     * Swaps the container content without adding a back stack entry, so Back does not bring back
     * the previous fragment; commit applies it asynchronously.
     */
    protected fun replaceFragment(fragment: F) {
        this.fragment = fragment
        if (this.fragment != null) {
            supportFragmentManager.beginTransaction().replace(containerId, fragment).commit()
        }
    }
    fun replaceFragmentAnimated(fragment: F) {
        this.fragment = fragment
        if (this.fragment != null) {
            // Sets the enter and exit animations for this replace, plus pop animations for when
            // the transaction is popped.
            supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_exit, R.anim.fragment_enter)
                    .replace(containerId, fragment)
                    .commit()
        }
    }

    override fun finish() {
        Logger.log(javaClass.simpleName + ".finish()")
        super.finish()
    }

    override fun onStart() {
        super.onStart()
        started = true
        if (debug) Logger.log(javaClass.simpleName + ".onStart()")
    }

    override fun onStop() {
        started = false
        if (debug) Logger.log(javaClass.simpleName + ".onStop()")
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        if (debug) Logger.log(javaClass.simpleName + ".onResume()")
    }

    override fun onRestart() {
        super.onRestart()
        if (debug) Logger.log(javaClass.simpleName + ".onRestart()")
    }

    override fun onPause() {
        if (debug) Logger.log(javaClass.simpleName + ".onPause()")
        super.onPause()
    }

    override fun onDestroy() {
        if (debug) Logger.log(javaClass.simpleName + ".onDestroy()")
        // A second onDestroy throws when crash reporting is enabled and is otherwise ignored;
        // destroyed is set before super so a late ready callback stops.
        if (destroyed) {
            if (Config.crashReportingEnabled) {
                throw RuntimeException("Already destroyed")
            }
            return
        }
        destroyed = true
        // The pre and post hooks wrap super.onDestroy and run only when the ready callback was
        // reached.
        if (ready) {
            onPreDestroy()
        }
        super.onDestroy()
        if (ready) {
            onPostDestroy()
        }
        fragment = null
    }

    fun getFragment(): F? {
        return fragment
    }

    protected open fun onPreDestroy() {}
    protected open fun onPostDestroy() {}

    fun isAsyncReady(): Boolean {
        // Uses the same rule as onCreate: the ReadinessGate when present, otherwise whether the
        // task gate is done.
        var ready = false
        if (asyncResources != null) {
            ready = asyncResources.isReady()
        }
        if (asyncResources == null) {
            ready = taskAsyncAccess.isDone
        }
        return ready
    }


    /**
     * A single shared instance is added to every activity's listener, and each event triggers an
     * update of the ongoing notification.
     */
    private object ReadySignalHandler : (Any?) -> Unit {
        override fun invoke(p1: Any?) {
            AppServices.ongoingNotificationController.update()
        }
    }

    protected open fun goBack() {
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
        @JvmField
        var debug: Boolean = false

        init {
            // Runs once when the class is first loaded, enabling AppCompat vector drawables from
            // resources.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}
