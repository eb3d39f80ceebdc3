package app.docs

/**
 * A storage folder that the user picks through the documents API and the app keeps access to.
 */
abstract class StorageProvider {
    abstract fun initializeWithUri(uri: String)

    abstract fun isAvailable(): Boolean

    abstract fun isReady(): Boolean

    abstract fun isInitialStorageFolder(): Boolean

    abstract fun forgetCurrentStorageFolder()

    abstract fun getStorageUri(): String?
}
