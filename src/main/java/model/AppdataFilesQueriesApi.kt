/*
 * Inserts and lists appdata_files rows of cached paths with their expiry.
 */
package model

import com.squareup.sqldelight.Query

interface AppdataFilesQueriesApi {
    fun insertFile(file_path: String, expiration_gmt: String)

    fun getAll(): Query<AppdataFile>
}
