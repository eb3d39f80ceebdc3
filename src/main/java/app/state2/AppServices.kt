/*
 * Holds app-wide services as lateinit singletons. Each must be assigned before it is first read,
 * or the read throws UninitializedPropertyAccessException. @JvmStatic exposes them to Java as
 * static members.
 */
package app.state2

import android.annotation.SuppressLint
import landscape2.LandscapeStorage
import app.map.MapFactory
import network.OngoingNotificationServiceController

object AppServices {
    @JvmStatic
    lateinit var signInClientAccess: Transform

    @JvmStatic
    lateinit var dynamicLinks: Group

    @JvmStatic
    lateinit var fileProviderAuthority: String

    @JvmStatic
    lateinit var mapFactory: MapFactory

    @SuppressLint("StaticFieldLeak")
    @JvmStatic
    lateinit var landscapeStorage: LandscapeStorage

    @JvmStatic
    lateinit var ongoingNotificationController: OngoingNotificationServiceController
}
