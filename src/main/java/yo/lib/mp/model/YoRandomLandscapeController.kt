package yo.lib.mp.model

/**
 * The random landscape: the landscape shown now, the one to come, and whether the current one
 * has been shown long enough.
 */
abstract class YoRandomLandscapeController {
    abstract var currentId: String
    abstract var nextId: String?

    abstract fun isCurrentExpired(): Boolean
}
