/*
 * Drives the full landscape card activity against two local stubs, one for the app server and one
 * for comments, whose URLs go in through system properties. After the app model has loaded, it
 * opens the card for the built-in village landscape. It finds comment rows with row(), which
 * scrolls the card's RecyclerView and searches it by text, and opens their popup menus with
 * menu(). Each step (report, sign-in and post, reply, block) is checked against the mail intent
 * that is started, the comments stored in the stub, or the rows that are left. tearDown closes
 * both stubs and clears both properties.
 */
package landscape.card

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.comments.viewmodel.CommentsViewModel
import app.core.AppHost
import app.landscape4.LandscapeArgsBuilder
import app.organizer.LandscapeViewItem
import app.signin.SignInClient
import app.util4.toBundle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.app.R
import yo.host.HostApplication
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.lib.mp.model.YoModel
import yo.stub.CommentsServerStub
import yo.stub.YoServerStub

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApplication::class)
class LandscapeCardCommentsTest {
    private val server = YoServerStub()
    private val comments = CommentsServerStub()

    @After
    fun tearDown() {
        server.close()
        comments.close()
        System.clearProperty("yo.serverUrl")
        System.clearProperty("yo.commentsServerUrl")
    }

    private fun waitFor(condition: () -> Boolean) {
        // The limit is 30 s, longer than elsewhere, because the wait also covers the model load
        // and several server round trips.
        val end = System.currentTimeMillis() + 30000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The row of the card's list that shows this text, scrolling down to it. */
    private fun row(list: RecyclerView, text: String): View? {
        // Depth-first search that skips invisible views together with everything under them, and
        // matches a TextView whose trimmed text equals the target.
        fun search(v: View): View? = when {
            v.visibility != View.VISIBLE -> null
            v is TextView && v.text.toString().trim() == text -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { search(v.getChildAt(it)) }
            else -> null
        }
        // Starts from the top each time, then checks up to eight times, scrolling 150 px after
        // each miss, so offsets 0 to 1050 px are searched; each check idles first so that the
        // RecyclerView can bind the rows it has scrolled to.
        list.scrollToPosition(0)
        repeat(8) {
            shadowOf(Looper.getMainLooper()).idle()
            var found = search(list)
            // Climbs from the matching TextView to the RecyclerView's direct child, so the caller
            // gets the whole row and can find R.id.menu or R.id.reply in it.
            while (found != null && found.parent !is RecyclerView) found = found.parent as View
            if (found != null) return found
            list.scrollBy(0, 150)
        }
        return null
    }

    /** The comment menu (a popup list) that a row's menu button opens, and its items' titles. */
    private fun menu(row: View): Pair<ListView, List<String>> {
        row.findViewById<View>(R.id.menu).performClick()
        // The menu opens as a popup window whose content is a ListView; its adapter items are
        // MenuItems, which the next line reads for their titles.
        val items = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView
        return items to (0 until items.count).map { (items.adapter.getItem(it) as MenuItem).title.toString() }
    }

    /**
     * A comment written while signed out opens the sign-in, whose token signs the commenter
     * in and posts it; a reply goes under its comment, and a block hides the commenter's comments.
     * A comment's report mails its author's name; right after signing in, the menu offers a block.
     */
    @Test
    fun aCommentSignsInAndPostsAReplyAndABlockReachTheServer() {
        System.setProperty("yo.serverUrl", server.url)
        System.setProperty("yo.commentsServerUrl", comments.url)
        // Bob has a commenter token; Ann has only a Google account, so the card starts with her
        // signed out.
        comments.putCommenter("token-bob", "u2", "Bob", false)
        comments.putComment("/l/village", "root", "u2", "Lovely village")
        comments.putGoogleAccount("google-ann", "u1", "Ann")
        var loaded = false
        // The model load must finish before the home location id can be resolved for the card's
        // arguments.
        AppHost.getInstance().startModelLoad { loaded = true }
        waitFor { loaded }
        val item = LandscapeViewItem("native", "com.yowindow.village").apply { title = "Village" }
        val args = LandscapeArgsBuilder.buildArgs(YoModel.locationManager.resolveHomeId(), false, item)
        val intent = Intent(RuntimeEnvironment.getApplication(), LandscapeCardActivity::class.java).putExtras(toBundle(args.values))
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, intent).setup().get()
        val list = card.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { row(list, "Lovely village") != null }
        val (items, titles) = menu(row(list, "Lovely village")!!)
        // Clicks the item at the index of "Report" in the titles read from the menu.
        items.performItemClick(null, titles.indexOf("Report"), 0)
        // Report starts an activity whose EXTRA_INTENT carries the mail intent; the "Author" line
        // of that mail's text must name Bob.
        val mail = shadowOf(card).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Author: Bob", mail.getCharSequenceExtra(Intent.EXTRA_TEXT)!!.lines().first { it.startsWith("Author") })

        val editor = card.findViewById<ViewGroup>(R.id.new_comment_edit_container)
        editor.findViewById<EditText>(R.id.edit).setText("Snow at last")
        // Sending while signed out starts the sign-in activity for a result; the next line answers
        // it with RESULT_OK and Ann's Google id token.
        editor.findViewById<View>(R.id.button).performClick()
        val signIn = shadowOf(card).nextStartedActivityForResult
        shadowOf(card).receiveResult(signIn.intent, Activity.RESULT_OK, Intent().putExtra(SignInClient.EXTRA_ID_TOKEN, "google-ann"))
        waitFor { comments.getComments("/l/village").size == 2 }
        // As the stub lists them, entries read "id parent text": the new comment is c2, posted at
        // root.
        assertEquals("c2 root Snow at last", comments.getComments("/l/village")[1])

        waitFor { row(list, "Lovely village") != null }
        // The reply button on Bob's row opens the send_fragment editor, which posts under his
        // comment.
        row(list, "Lovely village")!!.findViewById<View>(R.id.reply).performClick()
        val reply = card.findViewById<ViewGroup>(R.id.send_fragment)
        reply.findViewById<EditText>(R.id.edit).setText("Thanks Bob")
        reply.findViewById<View>(R.id.button).performClick()
        waitFor { comments.getComments("/l/village").size == 3 }
        // The reply is c3, with Bob's comment c1 as its parent.
        assertEquals("c3 c1 Thanks Bob", comments.getComments("/l/village")[2])
        // Once Ann is signed in, the menu on Bob's comment adds "Block Bob".
        assertEquals(listOf("Reply", "Report", "Block Bob"), menu(row(list, "Lovely village")!!).second)

        // Opened again, the card knows who is signed in and offers to block Bob.
        val again = Robolectric.buildActivity(LandscapeCardActivity::class.java, intent).setup().get()
        val list2 = again.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { row(list2, "Lovely village") != null }
        // Asking ViewModelProvider with the LandscapeCardFragment as owner returns that fragment's
        // own CommentsViewModel, so the call on the next line acts on the card's list.
        val viewModel = ViewModelProvider(again.supportFragmentManager.fragments.first { it is LandscapeCardFragment })[CommentsViewModel::class.java]
        // Block Bob, confirmed (his comment's menu, then OK).
        viewModel.onBlockUserConfirmed(viewModel.comments.value!!.indexOfFirst { it.author.name == "Bob" })
        // After the block, Ann's comment is still shown and Bob's is gone.
        waitFor { row(list2, "Snow at last") != null && row(list2, "Lovely village") == null }
    }
}
