/*
 * Wraps loadable data with an integer status and optional error text: 0 is success or idle, 1 is
 * loading, 2 is error. The constructor is private, so instances come from the factories, and idle,
 * loading, error and success just delegate to the create functions.
 */
package app.state3

class Resource<D> private constructor(
    val status: Int,
    val data: D?,
    val error: String?
) {

    val isSuccess: Boolean
        get() = status == 0

    val isError: Boolean
        get() = status == 2

    /**
     * Empty and success share status 0, so isSuccess alone cannot tell them apart; the data null
     * check can.
     */
    fun hasData(): Boolean {
        return status == 0 && data != null
    }

    val isLoading: Boolean
        get() = status == 1

    override fun toString(): String {
        return super.toString() +
            ": state=" + status +
            ", error=" + error +
            ", data=" + data
    }

    companion object {

        fun <D> createEmpty(): Resource<D> {
            return Resource(0, null, null)
        }

        fun <D> createError(error: String?): Resource<D> {
            return Resource(2, null, error)
        }

        fun <D> createSuccess(data: D): Resource<D> {
            return Resource(0, data, null)
        }

        fun <D> createLoading(): Resource<D> {
            return Resource(1, null, null)
        }

        fun <D> idle(): Resource<D> = createEmpty()

        fun <D> loading(): Resource<D> = createLoading()

        fun <D> error(error: String?): Resource<D> = createError(error)

        fun <D> success(data: D): Resource<D> = createSuccess(data)
    }
}
