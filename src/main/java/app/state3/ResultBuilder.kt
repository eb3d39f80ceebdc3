/*
 * Collects request code, result code, uri, message and a property bag for an activity result. The
 * bag lives in an ActivityResultData built with the initial result code, and later changes to
 * resultCode do not update it.
 */
package app.state3

import app.util2.PropertyBag

class ResultBuilder {
    private val bundleHolder: ActivityResultData
    @JvmField
    var requestCode: Int = 0
    @JvmField
    var resultCode: Int = 0
    @JvmField
    var uri: String? = null
    var bundle: PropertyBag
        get() = bundleHolder.bundle
        set(value) {
            bundleHolder.bundle = value
        }

    @JvmField
    var message: String? = null

    constructor(requestCode: Int, resultCode: Int) {
        this.requestCode = requestCode
        this.resultCode = resultCode
        this.bundleHolder = ActivityResultData(resultCode)
    }

    /**
     * The new builder shares this bundle instance, not a copy of its contents.
     */
    fun copy(): ResultBuilder {
        val result = ResultBuilder(this.requestCode, this.resultCode)
        result.uri = this.uri
        result.message = this.message
        result.bundle = this.bundle
        return result
    }

    /**
     * Returns a changed copy and leaves this builder untouched.
     */
    fun withRequestCode(requestCode: Int): ResultBuilder {
        val result = this.copy()
        result.requestCode = requestCode
        return result
    }
}
