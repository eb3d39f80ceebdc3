package model

/**
 * A row of appdata_files: a cached file and when it expires (ISO date-time, GMT).
 */
data class AppdataFile(val path: String, val expirationGmt: String)
