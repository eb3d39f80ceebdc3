/*
 * Puts a landscape row straight into the options database, runs LandscapeRepository's load task,
 * and checks the fields it sets on the entry in LandscapeInfoCollection, then that removeLandscape
 * deletes the row.
 */
package yo.lib.mp.model.landscape

import app.core2.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

@RunWith(RobolectricTestRunner::class)
class LandscapeRepositoryTest {
    @Test
    fun storedLandscapeIsLoadedIntoTheCollectionAndRemovedFromTheDatabase() {
        AppContext.application = RuntimeEnvironment.getApplication()
        val id = "file:///landscapes/p1.yla"
        val queries = MpOptionsDatabaseAccess.db.landscapeQueries
        // The insert is positional; the JSON column is where serverInfo's premium flag and like
        // count come from.
        queries.insert(id, 1, 0, 1, 0, 5L, null, null, 0, 3, 0, 0, """{"isPremium":true,"likesCount":7}""", null, null, 0, 2)
        val repository = LandscapeRepository()

        // doRun is called directly, so loading runs on this thread before the asserts.
        LandscapeRepository.LoadTask(repository).doRun()

        val info = LandscapeInfoCollection[id]!!
        assertTrue(info.isNew)
        assertEquals(LandscapeInfo.LikeStatus.LIKED, info.likeStatus)
        assertEquals(3, info.trialDaysCounter)
        assertEquals(2, info.openCounter)
        assertTrue(info.isPremium)
        assertEquals(7L, info.serverInfo!!.likesCount)

        repository.removeLandscape(id)
        assertTrue(queries.getAll().executeAsList().none { it.id == id })
    }
}
