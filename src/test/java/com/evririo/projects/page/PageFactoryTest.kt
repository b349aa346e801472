/*
 * Unit tests of PageFactory's decisions from content JSON. These cover when an item or page counts
 * as empty, which file icons are listed, which page class a content entry or bottom-bar tab
 * becomes, and when a single file opens an external activity instead. The item and entry helpers
 * build the JSON shapes, and a plain Activity records any started activity through its shadow.
 */
package com.evririo.projects.page

import android.app.Activity
import android.content.Intent
import com.evririo.kutils.json.KJsonArray
import com.evririo.kutils.json.KJsonObject
import com.evririo.pdf.PdfReaderActivity
import com.evririo.projects.page.form.FormPage
import com.evririo.projects.page.gallery.GalleryPage
import com.evririo.projects.page.mixed.MixedContentPage
import com.evririo.projects.page.news.NewsPage
import com.evririo.projects.page.web.WebViewPage
import mobile.nl.appstudio.bamsafety.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageFactoryTest {
    /**
     * A bare Activity is enough, because PageFactory only needs a context that can start
     * activities.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).create().get()

    /**
     * A content item is its content_type plus any extra fields.
     */
    private fun item(type: String, vararg pairs: Pair<String, Any?>) = KJsonObject("content_type" to type, *pairs)
    /**
     * A content entry defaults to content_id 7 and an empty data_url, with the given items as its
     * data.
     */
    private fun entry(vararg items: KJsonObject, id: Int = 7, url: String = "") =
        KJsonObject("content_id" to id, "data_url" to url, "data" to KJsonArray().apply { addAll(items) })
    private val pdf = item("pdf", "file" to "12/a.pdf")
    private val image = item("image", "file" to "12/a.png")
    private val video = item("video", "link" to "https://downloads.example/v.mp4")
    private val link = item("link", "link" to "https://forms.example/pages/x.html")

    @Test
    fun emptyItemsAndPages() {
        // An item is empty when its type's payload is missing. That is a pdf with no file, a video
        // with neither link nor file, or text that is empty. A link with no link field still
        // counts as non-empty.
        assertTrue(PageFactory.isItemEmpty(item("pdf")))
        assertFalse(PageFactory.isItemEmpty(pdf))
        assertFalse(PageFactory.isItemEmpty(video))
        assertFalse(PageFactory.isItemEmpty(item("video", "file" to "12/v.mp4")))
        assertTrue(PageFactory.isItemEmpty(item("video")))
        assertTrue(PageFactory.isItemEmpty(item("text", "text" to "")))
        assertFalse(PageFactory.isItemEmpty(item("link")))

        // A page is empty when it has no items or when every item's archive is "Yes". A data_url
        // alone makes it non-empty.
        val archived = KJsonObject("archive" to "Yes")
        assertTrue(PageFactory.isPageEmpty(entry()))
        assertTrue(PageFactory.isPageEmpty(entry(archived, archived)))
        assertFalse(PageFactory.isPageEmpty(entry(archived, KJsonObject("archive" to "No"))))
        assertFalse(PageFactory.isPageEmpty(entry(url = "https://forms.example/pages/x.html")))
    }

    @Test
    fun fileIcons() {
        // Icons appear once per kind, in order of first appearance, with at most two. One image
        // gives ic_image_small, and more than one gives ic_images_small. Empty items add nothing,
        // and neither do links.
        assertEquals(listOf(R.drawable.ic_file_small, R.drawable.ic_video_small),
            PageFactory.getFileIconList(entry(pdf, video, pdf, image, item("image"))))
        assertEquals(listOf(R.drawable.ic_file_small, R.drawable.ic_images_small),
            PageFactory.getFileIconList(entry(pdf, image, image, image)))
        assertEquals(listOf(R.drawable.ic_image_small), PageFactory.getFileIconList(entry(item("pdf"), image)))
        assertEquals(listOf(R.drawable.ic_images_small), PageFactory.getFileIconList(entry(image, image)))
        assertEquals(emptyList<Int>(), PageFactory.getFileIconList(entry(link)))
    }

    @Test
    fun contentPageChoice() {
        // A data_url takes precedence over the items. The WebViewPage receives it as "link", along
        // with the entry's content_id.
        val web = PageFactory.createContentPage(activity, entry(item("pdf"), url = "https://forms.example/pages/x.html"))
        assertTrue(web is WebViewPage)
        assertEquals("https://forms.example/pages/x.html", web!!.arguments!!.getString("link"))
        assertEquals(7, web.arguments!!.getInt("content_id"))

        // At top level, a link plus an empty pdf opens the link directly. Once the pdf is real,
        // the result is a MixedContentPage flagged top_level.
        val topLink = PageFactory.createContentPage(activity, entry(link, item("pdf")), true)
        assertEquals("https://forms.example/pages/x.html", (topLink as WebViewPage).arguments!!.getString("link"))
        val top = PageFactory.createContentPage(activity, entry(link, pdf), true)!!
        assertTrue(top is MixedContentPage && top.arguments!!.getBoolean("top_level"))

        // Two images plus an empty pdf make a GalleryPage. A pdf with an image, or two pdfs, make
        // a MixedContentPage with top_level false.
        val gallery = PageFactory.createContentPage(activity, entry(image, image, item("pdf")))
        assertTrue(gallery is GalleryPage)
        assertEquals(7, gallery!!.arguments!!.getInt("content_id"))
        val mixed = PageFactory.createContentPage(activity, entry(pdf, image))!!
        assertTrue(mixed is MixedContentPage && !mixed.arguments!!.getBoolean("top_level"))
        assertTrue(PageFactory.createContentPage(activity, entry(pdf, pdf)) is MixedContentPage)
    }

    @Test
    fun singlePdfOrVideoOpensOutsideTheStack() {
        // A single real pdf returns no page; the empty image is ignored. Instead it starts
        // PdfReaderActivity on the file under /content/12/.
        assertNull(PageFactory.createContentPage(activity, entry(pdf, item("image"))))
        val reader = shadowOf(activity).nextStartedActivity
        assertEquals(PdfReaderActivity::class.java.name, reader.component!!.className)
        assertTrue(reader.data!!.path!!.endsWith("/content/12/a.pdf"))

        // A single video also returns no page. It starts an ACTION_VIEW intent on the video's
        // link.
        assertNull(PageFactory.createContentPage(activity, entry(video)))
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, player.action)
        assertEquals("https://downloads.example/v.mp4", player.dataString)
    }

    @Test
    fun bottomBarPageChoice() {
        // A tab is a menu with id 101, the given content_type, and the given entries as its data.
        fun tab(type: String, vararg entries: KJsonObject) = KJsonObject("menu_id" to 101, "content_type" to type,
            "data" to KJsonArray().apply { addAll(entries) })
        // A news tab with two entries becomes a NewsPage whose content_id is the tab's menu_id.
        // Enquette becomes a FormPage, and unknown types a DummyPage.
        val news = PageFactory.createBottomBarPage(activity, tab("system_type_contentsextended_news", entry(), entry()))
        assertTrue(news is NewsPage)
        assertEquals(101, news!!.arguments!!.getInt("content_id"))
        assertTrue(PageFactory.createBottomBarPage(activity, tab("system_type_enquette")) is FormPage)
        assertTrue(PageFactory.createBottomBarPage(activity, tab("system_type_other")) is DummyPage)

        // A news tab with a single entry skips the list and opens that entry's own page, here a
        // WebViewPage carrying the entry's id 1021.
        val single = PageFactory.createBottomBarPage(activity, tab("system_type_contentsextended_news", entry(link, id = 1021)))
        assertTrue(single is WebViewPage)
        assertEquals(1021, single!!.arguments!!.getInt("content_id"))
    }
}
