/*
 * Pairs a result code with data and two flags, retryable and fromCache. The two-argument
 * constructor is private, so results come from the four-argument constructor or from fromCache and
 * createRetryable, each of which sets only its own flag.
 */
package app.state3

open class CodedResult<T> private constructor(@JvmField val code: Int, @JvmField val data: T) {

    @JvmField
    var retryable = false
    @JvmField
    var fromCache = false

    constructor(code: Int, data: T, retryable: Boolean, fromCache: Boolean) : this(code, data) {
        this.retryable = retryable
        this.fromCache = fromCache
    }

    companion object {

        fun <T> fromCache(code: Int, data: T): CodedResult<T> {
            val result = CodedResult(code, data)
            result.fromCache = true
            return result
        }

        fun <T> createRetryable(code: Int, data: T): CodedResult<T> {
            val result = CodedResult(code, data)
            result.retryable = true
            return result
        }

    }
}
