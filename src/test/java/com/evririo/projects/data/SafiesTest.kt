/*
 * Tests Safies' voting rules: the time window from division 12's settings, and a single-vote quota
 * with a round trip to the local Backend. Divisions is shared global state, so each test rewrites
 * the local menu file, reloads the content, clears the votes, and restore() reselects the division
 * and language afterwards.
 */
package com.evririo.projects.data

import backend.Backend
import com.evririo.kutils.http.awaitMain
import com.evririo.kutils.json.KJsonArray
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getArray
import com.evririo.kutils.json.getObject
import com.evririo.kutils.json.optInt
import com.evririo.projects.Constants
import mobile.nl.appstudio.bamsafety.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SafiesTest {
    /**
     * Captured when each test instance is built, so restore() can put back the selection the tests
     * change.
     */
    private val selection = Divisions.selectedDivision to Divisions.selectedLanguage

    /** The division's safie settings with a voting window of [from]..[till] hours from now. */
    private fun settings(from: Int?, till: Int, max: Int = 1) {
        // Turns an hour offset from now into the input date format, for example -1 for an hour
        // ago. Null gives the empty string.
        fun date(hours: Int?) = hours?.let { Constants.INPUT_DATE_FORMAT.format(Date(System.currentTimeMillis() + it * 3_600_000L)) } ?: ""
        // Writes a menu holding one safie, id 5901 with 0 likes, plus the window and maxvotes. It
        // then selects division 12 in "en", reloads, and clears votes so the quota starts full.
        AppData.getFile("12/menu.json").apply { parentFile!!.mkdirs() }.writeText("""[{"languages":[{"language_code":"en","data":[]}],
            "safies.settings":{"datefrom":"${date(from)}","datetill":"${date(till)}","maxvotes":$max},"safies.data":[{"id":5901,"likes":0}]}]""")
        Divisions.selectedDivision = 12
        Divisions.selectedLanguage = "en"
        Divisions.loadCurrentDivisionContent()
        Safies.clearVotes()
    }

    /**
     * castVote answers through a callback. awaitMain blocks until that callback has stored its
     * answer.
     */
    private fun vote(id: String): Pair<Boolean, String?> {
        var answer: Pair<Boolean, String?>? = null
        Safies.castVote(id) { ok, message -> answer = ok to message }
        awaitMain { answer != null }
        return answer!!
    }

    @After
    fun restore() {
        Safies.clearVotes()
        Divisions.selectedDivision = selection.first
        Divisions.selectedLanguage = selection.second
        Divisions.loadCurrentDivisionContent()
    }

    @Test
    fun voteWindow() {
        // Voting is allowed only when now falls inside the window. A future start, a past end, or
        // an empty start all refuse.
        settings(-1, 1)
        assertTrue(Safies.canVote())
        settings(1, 2)
        assertFalse(Safies.canVote())
        settings(-2, -1)
        assertFalse(Safies.canVote())
        settings(null, 1)
        assertFalse(Safies.canVote())
    }

    @Test
    fun voteIsCountedOnceWithinTheQuota() {
        Backend.start()
        // Adds safie 5901 to the Backend's stored menu so the server accepts the vote. The finally
        // block restores the original file.
        val store = File("target/backend/store/content/12/menu.json")
        val original = store.readText()
        try {
            val menu = KJsonArray(original)
            menu.getObject(0).getArray("safies.data")!!.add(KJsonObject("id" to 5901, "likes" to 0, "archive" to "No"))
            store.writeText(menu.toString())
            settings(-1, 1)

            // Success carries a null message. The safie's likes rise to 1 locally, and with
            // maxvotes 1 no votes remain.
            assertEquals(true to null, vote("5901"))
            assertTrue(Safies.isVoted("5901"))
            assertEquals(1, Divisions.currentContent.safieData.getObject(0).optInt("likes"))
            assertEquals(0, Safies.remainingVotes)
            assertFalse(Safies.canVote())
            var refused: Pair<Boolean, String?>? = null
            // Once the quota is used up, the callback runs before castVote returns, with false and
            // no message. So no awaiting is needed.
            Safies.castVote("5001") { ok, message -> refused = ok to message }
            assertEquals(false to null, refused)

            Safies.clearVotes()
            // After the local votes are cleared, the same id fails with the generic error string
            // and is not marked as voted.
            assertEquals(false to RuntimeEnvironment.getApplication().getString(R.string.err_unknown), vote("5901"))
            assertFalse(Safies.isVoted("5901"))
        } finally {
            store.writeText(original)
        }
    }
}
