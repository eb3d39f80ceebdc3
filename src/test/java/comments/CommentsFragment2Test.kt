/*
 * Tests the comments thread against a local comments server stub, plus one rule for adding a reply
 * to a comment. The thread test seeds the stub with two commenters and a nested thread, and stores
 * a commenter token in Settings. It then builds an activity holding a RecyclerView with a
 * CommentsAdapter, attaches CommentsFragment2 under a host fragment and binds it to that list.
 * Because the rows arrive over the network, it polls with waitFor until the adapter reaches each
 * expected count. Each test's stub is closed and its URL property cleared afterwards, so no later
 * test reaches a closed server.
 */
package comments

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.comments.viewmodel.LogEntry
import app.core2.AppContext
import app.download.HttpClientHolder
import app.listener.MessageAdapter
import env.Settings
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.app.R
import yo.stub.CommentsServerStub

@RunWith(RobolectricTestRunner::class)
class CommentsFragment2Test {
    private val server = CommentsServerStub()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("yo.commentsServerUrl")
    }

    /**
     * Runs pending main-looper tasks and sleeps 20 ms between checks, because replies come back
     * from OkHttp threads and are handled on the main looper; fails with "timed out" once 10 s
     * have passed.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Reads each row's text in adapter order; every item is cast to MessageAdapter, so an item of
     * any other kind makes this throw.
     */
    private fun rows(adapter: CommentsAdapter) =
        (0 until adapter.itemCount).map { (adapter.getItemAt(it) as MessageAdapter).item.text.toString() }

    @Test
    fun threadShowsTheRootCommentsAndLoadsRepliesUnderTheirComment() {
        AppContext.application = RuntimeEnvironment.getApplication()
        HttpClientHolder.client = OkHttpClient()
        System.setProperty("yo.commentsServerUrl", server.url)
        server.putCommenter("token-1", "u1", "Ann", false)
        server.putCommenter("token-2", "u2", "Bob", false)
        // putComment returns the new comment's id, which is then used as a parent: "Nice sky" is a
        // root comment, "Thanks" replies to it and "Welcome" replies to "Thanks", while "Rain
        // again" is a second root comment.
        val first = server.putComment("/l/abc", "root", "u2", "Nice sky")
        val reply = server.putComment("/l/abc", first, "u1", "Thanks")
        server.putComment("/l/abc", reply, "u2", "Welcome")
        server.putComment("/l/abc", "root", "u1", "Rain again")
        // The token stored here is the one registered for Ann (u1).
        Settings.putString("commenterToken", "token-1")

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        val adapter = CommentsAdapter()
        list.adapter = adapter
        activity.setContentView(list)
        val host = Fragment()
        // The host fragment is committed with commitNow so that it is attached before its child
        // fragment manager is used below.
        activity.supportFragmentManager.beginTransaction().add(host, "card").commitNow()
        val fragment = CommentsFragment2.newInstance("abc", null)
        host.childFragmentManager.beginTransaction().add(fragment, "comments").commitNow()
        // Hands the fragment the test's own list and adapter to fill.
        fragment.bind(list, adapter)

        // At first only the two root comments are listed, with the later-added "Rain again" above
        // "Nice sky".
        waitFor { adapter.itemCount == 2 }
        assertEquals(listOf("Rain again", "Nice sky"), rows(adapter))

        // "Show replies" on the second comment loads its thread under it.
        waitFor { list.findViewHolderForAdapterPosition(1) != null }
        // Position 1 holds "Nice sky", which has replies, so its R.id.more view is expected to be
        // visible.
        val more = list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.more)
        assertEquals(View.VISIBLE, more.visibility)
        more.performClick()
        waitFor { adapter.itemCount == 4 }
        assertEquals(listOf("Rain again", "Nice sky", "Thanks", "Welcome"), rows(adapter))
        // Both root comments report 1, "Thanks" reports 2 and "Welcome" reports 3, matching how
        // deep each sits in the thread.
        assertEquals(listOf(1, 1, 2, 3), (0 until 4).map { (adapter.getItemAt(it) as MessageAdapter).position })
    }

    @Test
    fun aReplyAddedUnderACommentWithOneReplyComesAfterIt() {
        val comment = LogEntry()
        val first = LogEntry().apply { text = "Thanks" }
        comment.children = listOf(first)
        val second = LogEntry().apply { text = "Welcome" }
        // With one child already present, addChild must place the new reply after it rather than
        // before it.
        comment.addChild(second)
        assertEquals(listOf(first, second), comment.children)
    }
}
