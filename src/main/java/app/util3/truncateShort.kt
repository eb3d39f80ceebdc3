package app.util3

/**
 * The first 8 characters followed by "...", for logging secrets such as tokens without their full
 * value; a string of 8 characters or fewer is returned whole.
 */
fun String.truncateShort(): String = if (length <= 8) this else take(8) + "..."
