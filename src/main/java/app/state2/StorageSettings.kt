/*
 * Keeps a storage-enabled switch that a platform feature flag gates, plus default permission
 * policies. isEnabled reports false whenever the flag is off, whatever value was stored.
 */
package app.state2

import app.activity2.AllowAllPermissions
import app.activity2.AlwaysGrantedState
import app.activity2.PermissionManager
import app.activity2.PermissionState
import app.docs.Layer
import platform.Platform

object StorageSettings {

    private var enabled = false

    lateinit var storageAccess: Layer

    @JvmField
    var primaryPolicy: PermissionState = AlwaysGrantedState()

    @JvmField
    var secondaryPolicy: PermissionManager =AllowAllPermissions()

    @JvmStatic
    fun isEnabled(): Boolean {
        if (!Platform.FeatureFlags.isFeatureOn()) return false
        return enabled
    }

    @JvmStatic
    fun setEnabled(value: Boolean) {
        // Enabling while the flag is off throws IllegalStateException; disabling is always
        // accepted.
        if (value && !Platform.FeatureFlags.isFeatureOn()) {
            throw IllegalStateException("Check failed.")
        }
        enabled = value
    }
}
