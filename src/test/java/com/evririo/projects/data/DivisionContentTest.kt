/*
 * Tests DivisionContent's index over a nested menu JSON: lookup by menu_id or content_id, parent
 * menus, the flat listing, the archive filter, thumbnail paths, and the vote window parsed from
 * the settings.
 */
package com.evririo.projects.data

import com.evririo.kutils.json.KJsonArray
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getObject
import com.evririo.kutils.json.optString
import com.evririo.projects.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DivisionContentTest {
    /**
     * content_id 1001 appears twice, archived under menu 101 and titled "second" under 102, so the
     * lookups show which copy wins. Content 1002's archive value is lowercase "yes".
     */
    private val data = KJsonArray("""[
        {"menu_id":101,"image":"12/img/news.png","data":[
            {"content_id":1001,"title":"first","archive":"Yes","data":[{"content_type":"image","file":"12/img/a.png"}]},
            {"content_id":1002,"archive":"yes"}]},
        {"menu_id":102,"data":[{"content_id":1001,"title":"second"},{"content_id":1021,"archive":"No"}]}]""")
    /**
     * datefrom is a valid date, while datetill "soon" cannot be parsed.
     */
    private val content = DivisionContent(12, KJsonObject("""{"safies.settings":{"datefrom":"2024-01-02 03:04:05","datetill":"soon"}}"""), data)

    @Test
    fun walkIndexesMenusAndContentsFirstEntryWinning() {
        assertSame(data.getObject(0), content.findById(101))
        assertEquals("first", content.findById(1001).optString("title"))
        assertEquals(101, content.findParentMenuId(1001))
        assertEquals(102, content.findParentMenuId(1021))
        assertEquals(0, content.findParentMenuId(9999))
        assertNull(content.findById(9999))
        // The listing holds menus before contents, and the duplicate 1001 appears only once.
        assertEquals(listOf(101, 102, 1001, 1002, 1021), content.getAll().map { it["menu_id"] ?: it["content_id"] })
        // Only the exact value "Yes" counts as archived, so 1002's "yes" is not listed.
        assertEquals(listOf(1001), content.getArchive().map { it["content_id"] })
        // A content after a nested submenu belongs to the enclosing menu.
        val nested = DivisionContent(12, KJsonObject(), KJsonArray("""[{"menu_id":1,"data":[{"menu_id":2,"data":[{"content_id":3}]},{"content_id":4}]}]"""))
        // Content 4 comes after submenu 2 but sits in menu 1's data, so its parent is 1, not 2.
        assertEquals(listOf(2, 1), listOf(3, 4).map { nested.findParentMenuId(it) })
    }

    @Test
    fun thumbsAndVoteDates() {
        // A menu's thumb is its own image, and a content's thumb is the file of its image item.
        // With neither, the thumb is the empty string.
        assertEquals(AppData.getFilePath("12/img/news.png"), content.findById(101)["thumb"])
        assertEquals(AppData.getFilePath("12/img/a.png"), content.findById(1001)["thumb"])
        assertEquals("", content.findById(1021)["thumb"])
        assertEquals("2024-01-02 03:04:05", Constants.INPUT_DATE_FORMAT.format(content.voteFrom!!))
        // The unparsable datetill leaves voteTill null instead of failing.
        assertNull(content.voteTill)
    }
}
