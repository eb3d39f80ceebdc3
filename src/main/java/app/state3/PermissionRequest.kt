/*
 * Carries the permissions to request plus a callback, an id, a code and the retry text; each new
 * request starts pending.
 */
package app.state3

import app.activity2.PermissionCallback
import app.activity2.PermissionKind

class PermissionRequest(@JvmField var permissions: Array<PermissionKind>) {
    @JvmField
    var options: PermissionCallback? = null
    @JvmField
    var requestId: String? = null
    @JvmField
    var requestCode: Int = 0
    /** The text of the retry dialog shown when the permission is denied. */
    @JvmField
    var message: String? = null
    @JvmField
    var pending: Boolean

    init {
        pending = true
    }

    /**
     * Fields are copied by reference, so the new request shares the same permissions array and
     * callback object.
     */
    fun copy(): PermissionRequest {
        val result = PermissionRequest(this.permissions)
        result.options = this.options
        result.pending = this.pending
        result.requestId = this.requestId
        result.requestCode = this.requestCode
        result.message = this.message
        return result
    }
}
