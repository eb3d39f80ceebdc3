/*
 * An Interceptor tagged with an index, which its string form shows.
 */
package app.interceptor

class IndexedInterceptor(val index: Int) : Interceptor() {
    override fun toString(): String = "IndexedInterceptor($index)"
}
