package callback

/**
 * A store of rows kept outside the app's own database.
 */
interface RemoteStore
