/*
 * Each call returns a new sqldelight copy-on-write list of queries.
 */
package querylist

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.internal.copyOnWriteList

object QueryListFactory {
    fun create(): MutableList<Query<*>> = copyOnWriteList()
}
