package app.preload

import android.view.ViewGroup
import app.activity2.PermissionCallback
import app.landscape.MainFragment
import app.onboarding.StartGuideController
import app.window.SelectHomeRunnable
import app.window.WeatherModel
import yo.activity.MainActivity

/**
 * The main screen's window: it runs inside MainFragment, with its GL surface in the fragment's
 * view; permission requests go through the main activity.
 */
class MainWindow(fragment: MainFragment, container: ViewGroup) :
    MainWindowBase(fragment.requireContext(), container, "main") {
    init {
        this.fragment = fragment
        this.container = container
    }

    /**
     * The first guide of the start chain runs once the window has started over its content.
     */
    override fun onWindowStart() {
        (guideController as StartGuideController).startFirstGuide()
    }

    /**
     * The model of the window's location, as the help pages read it.
     */
    val locationModel: WeatherModel
        get() = glModel

    override fun onResetToHome() {
        glThreadController.postRunnable(SelectHomeRunnable(this))
    }

    override fun onPause() {
    }

    override fun requestPermissions(permissions: Array<String>, callback: PermissionCallback) {
        (requireActivity() as MainActivity).permissionHelper.requestPermissionsWithCallback(PERMISSION_REQUEST, permissions, callback)
    }

    override fun requestPermission(callback: PermissionCallback) {
        requestPermissions(arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"), callback)
    }

    /**
     * The main window has no options that are applied from outside.
     */
    override fun applyOption(option: Int) {
    }

    companion object {
        private const val PERMISSION_REQUEST = 2
    }
}
