/*
 * Lists request states in a fixed order. fromOrdinal returns the matching entry, e.g. 2 gives
 * SUCCESS, and throws for any number other than 0 to 3.
 */
package app.state3

enum class RequestStatus {
    DEFAULT, PROGRESS, SUCCESS, ERROR;


    companion object {
        fun fromOrdinal(i: Int): RequestStatus {
            for (status in RequestStatus.values()) {
                if (status.ordinal == i) return status
            }
            throw IllegalArgumentException("Unknown value " + i)
        }
    }
}
