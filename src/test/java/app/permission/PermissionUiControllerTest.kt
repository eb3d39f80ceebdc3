package app.permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionUiControllerTest {
    private val permission = Manifest.permission.ACCESS_FINE_LOCATION

    @Test
    fun requestReachesItsCallbackGrantedOrDenied() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val controller = PermissionUiController(activity)
        val results = ArrayList<IntArray>()

        // Held already: the callback is answered at once, without asking.
        shadowOf(activity.application).grantPermissions(permission)
        controller.requestPermissionsWithCallback(1, arrayOf(permission)) { results += it }
        assertEquals(PackageManager.PERMISSION_GRANTED, results.single()[0])

        // Not held: the system is asked, and its answer, forwarded by the host as MainActivity
        // does, reaches the callback of that request code.
        shadowOf(activity.application).denyPermissions(permission)
        controller.requestPermissionsWithCallback(2, arrayOf(permission)) { results += it }
        assertEquals(1, results.size)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(2, request.requestCode)
        controller.onPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(PackageManager.PERMISSION_DENIED, results[1][0])
        assertEquals(false, controller.hasPendingCallback(2))
    }
}
