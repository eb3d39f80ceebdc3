package app.taskstatus

/**
 * A sky-mask server reply: either the mask image bytes (photoBytes) or, while the server is
 * still working, its TaskStatus.
 */
class PhotoUploadResult {
    var photoBytes: ByteArray? = null
    var status: TaskStatus? = null

    override fun toString(): String {
        return "bytes=${photoBytes?.size}, status=$status"
    }
}
