/*
 * Drives one division's content through its screens under Robolectric. Each test opens division 12
 * with JobTestSupport.openDivision, then taps tabs, entries, drawer items and toolbar items. It
 * checks which page is shown, the visible texts, or the URL that a WebView last loaded. Every step
 * is followed by AppHost.settle, so started activities and services run and the main looper drains
 * before the next assertion. The page property reads the last visible BasePage of the top
 * activity, so an assertion made after a tap sees the page that tap opened.
 */
package com.evririo.projects

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.evririo.pdf.PdfReaderActivity
import com.evririo.projects.JobTestSupport.openDivision
import com.evririo.projects.JobTestSupport.page
import com.evririo.projects.JobTestSupport.store
import com.evririo.projects.JobTestSupport.tap
import com.evririo.projects.JobTestSupport.tapText
import com.evririo.projects.page.calendar.CalendarPage
import com.evririo.projects.page.gallery.GalleryPage
import com.evririo.projects.page.mixed.MixedContentPage
import com.evririo.projects.page.news.NewsPage
import com.evririo.projects.page.news.NewsSearchPage
import com.evririo.projects.page.web.WebViewPage
import com.google.android.material.navigation.NavigationView
import mobile.nl.appstudio.bamsafety.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The jobs inside a division: its tabs, entries, search, agenda, forms, archive and favourites. */
@RunWith(RobolectricTestRunner::class)
class ContentJobsTest {
    /**
     * visibleTexts already drops blank texts; trimming lets the assertions compare against bare
     * strings.
     */
    private fun texts() = AppHost.visibleTexts().map { it.trim() }

    /**
     * The shadow records the URL of the last load without any network. Form pages use form_webview
     * rather than the default view.
     */
    private fun loadedUrl(id: Int = R.id.web_webview) = shadowOf(page.requireView().findViewById<WebView>(id)).lastLoadedUrl

    /**
     * Asserts that the item is visible, so the test only takes steps a user could take, then runs
     * the item and settles.
     */
    private fun drawer(id: Int) {
        assertTrue(AppHost.top.findViewById<NavigationView>(R.id.drawer_nav_view).menu.findItem(id).isVisible)
        AppHost.top.findViewById<NavigationView>(R.id.drawer_nav_view).menu.performIdentifierAction(id, 0)
        AppHost.settle()
    }

    /**
     * The item is read from the top activity's toolbar, so it sees the menu of whatever page is
     * shown now.
     */
    private fun toolbarItem(id: Int) = AppHost.top.findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)

    private fun toolbarTap(id: Int) {
        assertTrue(toolbarItem(id).isVisible)
        AppHost.top.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        AppHost.settle()
    }

    /**
     * Unlike a bare onBackPressed, this settles, so the page left behind has finished its
     * transition before the next check.
     */
    private fun back() {
        AppHost.top.onBackPressed()
        AppHost.settle()
    }

    @Test
    fun eachTabOpensItsPageAndBackStepsBack() {
        openDivision()
        assertTrue(page is NewsPage)
        // tap(Int) looks the view up by id, so the tabs are reached through ids 101 to 105. The
        // form URL for 105 below carries that same number as menu_id.
        tap(102)
        assertEquals("https://forms.example/pages/project.html", loadedUrl())
        // A load that fails to reach its host shows the retry overlay.
        val web = page.requireView().findViewById<WebView>(R.id.web_webview)
        // The client callback is called directly with a host lookup failure, since the shadow
        // WebView makes no real request.
        shadowOf(web).webViewClient.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "", web.url)
        assertTrue(page.requireView().findViewById<View>(R.id.web_try_again).isShown)
        tap(103)
        assertTrue(page is CalendarPage)
        tap(105)
        // division_id=12 comes from the default division of openDivision.
        assertEquals("https://forms.example/gateway/form.php?division_id=12&menu_id=105", loadedUrl(R.id.form_webview))
        tap(101)
        tapText("Photo report")
        assertTrue(page is GalleryPage)
        assertEquals("Pier 1", page.requireView().findViewById<TextView>(R.id.gallery_title_1).text.toString())
        // Moving the pager to its second item changes the text in gallery_title_1, so that view
        // follows the current picture.
        page.requireView().findViewById<ViewPager>(R.id.gallery_viewpager).currentItem = 1
        assertEquals("Pier 2", page.requireView().findViewById<TextView>(R.id.gallery_title_1).text.toString())
        back()
        assertTrue(page is NewsPage)
    }

    @Test
    fun mixedEntryShowsItsItemsInOrderAndEachOpens() {
        openDivision()
        tapText("Site opening")
        val items = page.requireView().findViewById<LinearLayout>(R.id.mixed_page_layout)
        assertTrue(texts().containsAll(listOf("Site opening", "The bridge site opens on Monday", "The site opens on Monday. Wear your PPE.")))
        // The last five children of the layout are the body text, one child that is not a
        // TextView, and three linked items. A child that is not a TextView maps to null in the
        // list below.
        val kinds = (0 until items.childCount).map { items.getChildAt(it) }.takeLast(5)
        assertEquals(listOf("The site opens on Monday. Wear your PPE.", null, "Site plan", "Induction", "Project website"),
                kinds.map { (it as? TextView)?.text?.toString()?.trim() })
        val started = shadowOf(AppHost.app)
        kinds[2].performClick()
        // No settle follows the click, so the recorded intent is read and removed here instead of
        // being launched.
        assertEquals(PdfReaderActivity::class.java.name, started.nextStartedActivity.component!!.className)
        kinds[3].performClick()
        // takeIf turns an intent whose action is not ACTION_VIEW into a null, which fails the
        // comparison.
        assertEquals("https://downloads.example/content/12/media/intro.mp4", started.nextStartedActivity.takeIf { it.action == Intent.ACTION_VIEW }?.dataString)
        tap(kinds[4])
        // The URL only counts when the page shown is a WebViewPage.
        assertEquals("https://forms.example/pages/project.html", loadedUrl().takeIf { page is WebViewPage })
        back()
        tap(kinds[1])
        assertTrue(page is GalleryPage)
        assertEquals("Entrance", page.requireView().findViewById<TextView>(R.id.gallery_title_1).text.toString())
        // Two quick Backs step back twice.
        AppHost.top.onBackPressed()
        back()
        assertTrue(page is NewsPage)
    }

    @Test
    fun readMoreListsACategoryAndSearchFindsEntries() {
        openDivision()
        tapText("Show all of General")
        assertTrue(texts().containsAll(listOf("Site opening", "Photo report", "Traffic plan (web page)")))
        // The category list leaves out the PDF entry and the archived entry.
        assertFalse(texts().contains("Safety rules (PDF)") || texts().contains("Old announcement"))
        tapText("Traffic plan (web page)")
        assertEquals("https://forms.example/pages/traffic.html", loadedUrl())
        tap(101)
        toolbarTap(R.id.menu_search)
        assertTrue(page is NewsSearchPage)
        (toolbarItem(R.id.menu_search).actionView as SearchView).setQuery("ppe", true)
        AppHost.settle()
        // The first argument prints the visible texts if the check fails.
        assertTrue(texts().toString(), texts().contains("Site opening") && !texts().contains("Photo report"))
    }

    @Test
    fun agendaListsItsEntriesWithDatesAndOpensThem() {
        openDivision()
        tap(103)
        assertTrue(texts().contains("Toolbox meeting"))
        // Only the year is checked from the dates shown.
        assertTrue(texts().any { it.contains("2030") })
        tapText("Toolbox meeting")
        assertTrue(page is MixedContentPage)
        assertTrue(texts().contains("Monthly toolbox meeting. Attendance is mandatory."))
    }

    @Test
    fun feedbackFormRefusesAnEmptyFieldAndSendsAFilledOne() {
        openDivision()
        drawer(R.id.menu_feedback)
        // Only EditText children of the form layout count as fields, so labels and other views are
        // skipped.
        val fields = page.requireView().findViewById<LinearLayout>(R.id.form_fields).let { l -> (0 until l.childCount).map { l.getChildAt(it) }.filterIsInstance<EditText>() }
        assertEquals(3, fields.size)
        fields[0].setText("Piet")
        fields[1].setText("piet@example.com")
        tap(R.id.form_send)
        assertNotNull(fields[2].error)
        assertFalse(File(store, "answers.json").exists())
        fields[2].setText("More lighting at gate B")
        tap(R.id.form_send)
        // Success is shown as a dialog whose message is the form_sent string.
        assertEquals(AppHost.app.getString(R.string.form_sent), ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertTrue(File(store, "answers.json").readText().contains("More lighting at gate B"))
    }

    @Test
    fun archivedEntryIsFoundInTheArchivePage() {
        openDivision()
        drawer(R.id.menu_archive)
        tapText("Old announcement")
        assertTrue(texts().contains("This item is archived and only listed in the drawer's Archive page."))
    }

    @Test
    fun entryMarkedFavouriteIsFoundInTheFavouritesPage() {
        openDivision()
        tapText("Site opening")
        // The favourite toggle starts unchecked and is checked after one tap.
        assertFalse(toolbarItem(R.id.menu_favourite).isChecked)
        toolbarTap(R.id.menu_favourite)
        assertTrue(toolbarItem(R.id.menu_favourite).isChecked)
        back()
        drawer(R.id.menu_favourites)
        // Filtering for both titles shows that Photo report, which was not marked, is missing from
        // the list.
        assertEquals(listOf("Site opening"), texts().filter { it == "Site opening" || it == "Photo report" })
        tapText("Site opening")
        assertTrue(page is MixedContentPage)
    }
}
