/*
 * Runs CommentsViewModel and BlockedCommentersViewModel against a CommentsServerStub, which they
 * reach through the yo.commentsServerUrl system property. The signed-in user comes from the
 * "commenterToken" setting. Each test fills the stub with commenters and comments on page paths
 * and sets the shortId argument. It then polls with waitFor until the models' values change,
 * because their network work ends on the main looper. The tests cover loading and posting,
 * blocking and unblocking, banning, and reading times in a non-UTC zone. tearDown closes the stub
 * and clears the property, so no later test reaches a closed server.
 */
package app.comments.viewmodel

import android.os.Bundle
import android.os.Looper
import app.core2.AppContext
import app.download.HttpClientHolder
import app.state3.MessageInfo
import app.util2.PropertyBag
import commenters.BlockedCommentersViewModel
import env.Settings
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.stub.CommentsServerStub
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class CommentsViewModelTest {
    private val server = CommentsServerStub()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty("yo.commentsServerUrl")
    }

    /**
     * Polls for up to 10000 ms, idling the main looper each round so results posted there are
     * delivered. On timeout, check fails the test with "timed out".
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun signedInUserLoadsTheCommentsAndPostsOne() {
        AppContext.application = RuntimeEnvironment.getApplication()
        // Set by the app's start.
        HttpClientHolder.client = OkHttpClient()
        System.setProperty("yo.commentsServerUrl", server.url)
        // The arguments are the token, the commenter id, the name and a flag. The flag is true
        // only for Ann in the ban test, where she acts as moderator.
        server.putCommenter("token-1", "u1", "Ann", false)
        server.putCommenter("token-2", "u2", "Bob", false)
        // putComment returns the new comment's id, which the next line uses as the parent of a
        // reply.
        val first = server.putComment("/l/abc", "root", "u2", "Nice sky")
        server.putComment("/l/abc", first, "u1", "Thanks")
        server.putComment("/l/abc", "root", "u1", "Rain again")
        // This comment is on another page, so loading shortId "abc" must not show it.
        server.putComment("/l/other", "root", "u2", "Elsewhere")
        Settings.putString("commenterToken", "token-1")

        val viewModel = CommentsViewModel()
        viewModel.setArgs(PropertyBag(mapOf("shortId" to "abc")))
        waitFor { viewModel.comments.value != null }

        assertEquals("Ann", viewModel.user.value!!.name)
        val roots = viewModel.comments.value!!
        // Newest first, replies not loaded yet but counted.
        assertEquals(listOf("Rain again", "Nice sky"), roots.map { it.text.toString() })
        assertEquals(listOf("Ann", "Bob"), roots.map { it.author.name })
        // The reply "Thanks" is not among the roots but is counted on its parent, "Nice sky".
        assertEquals(listOf(0, 1), roots.map { it.replyCount })
        // Here the count is 2, matching the two root comments. After the post it is 3.
        assertEquals(2, viewModel.permissions.count)
        assertEquals(true, viewModel.signedIn.value)

        viewModel.onSendComment("Clear now")
        // Waits for both the stub to hold the fourth comment on the page and the model to have
        // left its sending state.
        waitFor { server.getComments("/l/abc").size == 4 && viewModel.sending.value == false }

        // The stub lists each comment as id, parent and text. The new post is a root comment with
        // id c5 and comes last.
        assertEquals("c5 root Clear now", server.getComments("/l/abc")[3])
        // In the repository the posted comment comes first, newest first, and its title holds the
        // server id.
        val posted = viewModel.repository.comments[0]
        assertEquals("c5", posted.title)
        assertEquals("Clear now", posted.text.toString().trim())
        assertEquals("Ann", posted.author.name)
        assertEquals(3, viewModel.permissions.count)
    }

    @Test
    fun blockedCommenterIsHiddenThenListedAndUnblocked() {
        AppContext.application = RuntimeEnvironment.getApplication()
        HttpClientHolder.client = OkHttpClient()
        System.setProperty("yo.commentsServerUrl", server.url)
        server.putCommenter("token-1", "u1", "Ann", false)
        server.putCommenter("token-2", "u2", "Bob", false)
        server.putComment("/l/abc", "root", "u2", "Nice sky")
        server.putComment("/l/abc", "root", "u1", "Rain again")
        Settings.putString("commenterToken", "token-1")
        Settings.remove("commenter")
        val viewModel = CommentsViewModel()
        val messages = ArrayList<MessageInfo>()
        // Collects the messages the model reports, so the block notice can be checked.
        viewModel.messageListener = { messages.add(it) }
        viewModel.setArgs(PropertyBag(mapOf("shortId" to "abc")))
        waitFor { viewModel.comments.value?.size == 2 }

        // Index 1 of the newest-first list is Bob's "Nice sky".
        viewModel.onBlockUserConfirmed(1)
        waitFor { viewModel.comments.value?.map { it.text.toString() } == listOf("Rain again") }
        assertEquals("Bob blocked\nYou can unblock the user in Settings/Advanced/Blocked accounts", messages.single().message)

        val blocked = BlockedCommentersViewModel()
        // A null bundle gives the blocked-accounts list. The ban test passes MODE_BANNED instead.
        blocked.init(null)
        waitFor { blocked.commentersData.value.hasData() }
        assertEquals(listOf("Bob"), blocked.commentersData.value.data!!.map { it.name })
        blocked.onUnblockClick(0)
        waitFor { blocked.commentersData.value.data!!.isEmpty() }
        // A second model, created after the unblock, shows that the change persisted, not only
        // that the first model's list was emptied.
        val again = BlockedCommentersViewModel()
        again.init(null)
        waitFor { again.commentersData.value.hasData() }
        assertEquals(0, again.commentersData.value.data!!.size)
    }

    @Test
    fun bannedAccountsListTheBannedNotTheBlocked() {
        AppContext.application = RuntimeEnvironment.getApplication()
        HttpClientHolder.client = OkHttpClient()
        System.setProperty("yo.commentsServerUrl", server.url)
        server.putCommenter("token-1", "u1", "Ann", true)
        server.putCommenter("token-2", "u2", "Bob", false)
        server.putCommenter("token-3", "u3", "Carl", false)
        server.putComment("/l/abc", "root", "u2", "Nice sky")
        server.putComment("/l/abc", "root", "u3", "Buy now")
        Settings.putString("commenterToken", "token-1")
        Settings.remove("commenter")
        val viewModel = CommentsViewModel()
        viewModel.setArgs(PropertyBag(mapOf("shortId" to "abc")))
        waitFor { viewModel.comments.value?.size == 2 }
        // Newest first: Carl's comment, then Bob's.
        viewModel.onBanUserConfirmed(0)
        waitFor { viewModel.comments.value?.size == 1 }
        // After the ban, only Bob's comment remains at index 0, and blocking him empties the list.
        viewModel.onBlockUserConfirmed(0)
        waitFor { viewModel.comments.value?.isEmpty() == true }

        val banned = BlockedCommentersViewModel()
        banned.init(Bundle().apply { putString(BlockedCommentersViewModel.EXTRA_MODE, BlockedCommentersViewModel.MODE_BANNED) })
        // Waits for data or an error, so the assertion below runs either way. orEmpty turns a
        // failed load into an empty list.
        waitFor { banned.commentersData.value.let { it.hasData() || it.isError } }

        // Carl is banned by Ann, the moderator; Bob is only blocked.
        assertEquals(listOf("Carl"), banned.commentersData.value.data.orEmpty().map { it.name })
    }

    @Test
    fun commentTimesAreReadAsUtcOutsideUtc() {
        // The default zone is restored in finally, so later tests are not affected by the change.
        val zone = TimeZone.getDefault()
        // At GMT+2, a time read as local would be off by 7200000 ms from the expected value.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"))
        try {
            AppContext.application = RuntimeEnvironment.getApplication()
            HttpClientHolder.client = OkHttpClient()
            System.setProperty("yo.commentsServerUrl", server.url)
            server.putCommenter("token-1", "u1", "Ann", false)
            server.putComment("/l/abc", "root", "u1", "Nice sky")
            Settings.putString("commenterToken", "token-1")

            val viewModel = CommentsViewModel()
            viewModel.setArgs(PropertyBag(mapOf("shortId" to "abc")))
            waitFor { viewModel.comments.value != null }

            // The server's first comment is written at 1700000060000 ms, as UTC.
            assertEquals(1_700_000_060_000L, viewModel.comments.value!!.single().timestamp)
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
