package app.state3

import app.util2.PropertyBag

class ResultSnapshot(@JvmField var code: Int = 0, @JvmField var bundle: PropertyBag? = null) {
    @JvmField
    var uri: String? = null

    /**
     * Shallow: the copy shares the bundle reference.
     */
    fun copy(): ResultSnapshot {
        val result = ResultSnapshot()
        result.code = this.code
        result.bundle = this.bundle
        result.uri = this.uri
        return result;
    }

}
