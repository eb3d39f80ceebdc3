/*
 * Checks reading one named parameter from a URL's query string.
 */
package app.util2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UrlParamsTest {
    @Test
    fun paramReadFromQuery() {
        assertEquals("current", UrlParams.getUrlParam("http://h/w?citem=current&lat=1", "citem"))
        assertEquals("forecast", UrlParams.getUrlParam("http://h/w?lat=1&citem=forecast", "citem"))
        // Here xcitem=2 comes first and ends in the name, so only a whole-name match gives 1.
        assertEquals("1", UrlParams.getUrlParam("http://h/w?xcitem=2&citem=1&a=b", "citem"))
        assertNull(UrlParams.getUrlParam("http://h/w?lat=1", "citem"))
    }
}
