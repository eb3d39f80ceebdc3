package callback

/**
 * Rows returned by a store query.
 */
class Result<T>(val rows: List<T>)
