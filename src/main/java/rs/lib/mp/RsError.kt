/*
 * Defines an exception that carries a string id, a display message and an optional internal
 * message besides its cause. Every constructor except the copying one funnels into the (id, cause,
 * message) constructor, which records a fresh Exception as constructionStack; copyFrom transfers
 * only the three text fields.
 */
package rs.lib.mp

open class RsError : Exception {

    var internalMessage: String? = null
    var errorMessage: String? = null
        private set
    private var errorId: String? = null
    lateinit var constructionStack: Exception

    val id: String?
        get() = errorId

    constructor(error: RsError) : super(error.cause) {
        copyFrom(error)
    }


    constructor(id: String, internalMessage: String?) : this(id, null as String?, internalMessage) {}

    constructor(id: String, message: String?, internalMessage: String?) : this(id, null as Exception?, message) {
        this.internalMessage = internalMessage
    }

    constructor(exception: Exception, message: String?) : this("error", exception, message) {}

    constructor(id: String, e: Exception?, message: String?) : super(e) {
        this.errorId = id
        this.errorMessage = message
        // Captures the stack where this error was built, separate from the cause passed to super.
        constructionStack = Exception()
    }

    fun copyFrom(error: RsError) {
        errorId = error.errorId
        errorMessage = error.errorMessage
        internalMessage = error.internalMessage
    }

    override fun toString(): String {
        var f = "id=$errorId, message=$errorMessage\""
        if (internalMessage != null) {
            f += "\ninternal...\n" + internalMessage!!
        }
        return f
    }

    companion object
}
