package yo.lib.mp.model

/**
 * Name of the app's folder in shared storage.
 */
object Disk {
    const val storagePath: String = "yo"

    @JvmStatic
    fun getStoragePath(): String = storagePath
}
