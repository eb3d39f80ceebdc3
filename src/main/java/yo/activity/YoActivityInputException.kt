package yo.activity

/**
 * The intent that started an activity carries a value that cannot be read.
 */
class YoActivityInputException(message: String) : Exception(message)
