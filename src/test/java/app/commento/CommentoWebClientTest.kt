/*
 * Tests CommentoWebClient.self against a local MockWebServer. It checks the request's method,
 * path, Origin header and JSON body, and that a success answer is parsed into a commenter. It also
 * checks that an HTTP 500 answer gives null.
 */
package app.commento

import app.download.HttpClientHolder
import java.net.InetAddress
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommentoWebClientTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // Port 0 lets the system choose a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // The app's shared HTTP client sends the client's fixed host to this machine's server.
        HttpClientHolder.client = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            // Only the scheme, host and port are replaced, so the path, headers and body the
            // client built reach the server unchanged and can be asserted below.
            val url = request.url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()
            chain.proceed(request.newBuilder().url(url).build())
        }.build()
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    @Test
    fun selfPostsTheTokenAndReadsTheCommenter() {
        server.enqueue(MockResponse().setBody(
            """{"success":true,"commenter":{"name":"Ann","commenterHex":"c1","isModerator":true}}"""))

        val state = CommentoWebClient().self("token-1")!!

        // Blocks until the client's request has arrived at the server.
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("/api/commenter/self", request.path)
        assertEquals("http://landscape.example", request.getHeader("Origin"))
        // The body is matched as text, including the space after the colon, so this depends on how
        // the client formats its JSON.
        assertTrue(request.body.readUtf8().contains("\"commenterToken\": \"token-1\""))
        assertTrue(state.success)
        assertEquals("Ann", state.commenter!!.name)
        assertEquals("c1", state.commenter!!.commenterHex)
        assertTrue(state.commenter!!.isModerator)
    }

    @Test
    fun serverErrorGivesNull() {
        // A 500 status makes self return null instead of throwing.
        server.enqueue(MockResponse().setResponseCode(500).setBody("down"))
        assertNull(CommentoWebClient().self("token-1"))
    }
}
