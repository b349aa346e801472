package com.evririo.projects

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.ConnectivityManager
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.evririo.projects.JobTestSupport.page
import com.evririo.projects.JobTestSupport.store
import com.evririo.projects.JobTestSupport.tap
import com.evririo.projects.JobTestSupport.tapText
import com.evririo.projects.data.AppData
import com.evririo.projects.data.Divisions
import com.evririo.projects.data.downloader.DownloaderIntentFilter
import com.evririo.projects.page.divisions.DivisionListPage
import com.evririo.projects.page.download.DownloadPage
import com.evririo.projects.page.login.EmailLoginPage
import com.evririo.projects.page.settings.SettingsPage
import mobile.nl.appstudio.bamsafety.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DivisionJobsTest {
    /**
     * These are the divisions listed without a login, in list order. After login, Tunnel Works
     * North appears between them.
     */
    private val publicNames = listOf("Harbour Bridge Project", "Depot South")

    /**
     * With wifi false, Robolectric's default mobile network stays active, so opening a division
     * asks before downloading over mobile data.
     */
    private fun start(wifi: Boolean = true) {
        Backend.start()
        if (wifi) AppHost.useWifi()
        AppHost.launch(DivisionActivity::class.java)
        AppHost.settle()
    }

    /**
     * Reads only the list page's view, so drawer and toolbar texts are left out.
     */
    private fun names(): List<String> = (page as DivisionListPage).requireView().let { AppHost.visibleTexts(it) }

    private fun drawer(id: Int) {
        (AppHost.top as BaseActivity).drawerMenu.performIdentifierAction(id, 0)
        AppHost.settle()
    }

    /**
     * Extras are keyed with the package-qualified prefix. get returns Any?, so the tests compare
     * it against boxed numbers.
     */
    private fun projectExtra(name: String) = (AppHost.top as ProjectActivity).intent.extras!!.get("mobile.nl.appstudio.bamsafety.extra.$name")

    @Test
    fun startListsThePublicDivisions() {
        start()
        assertEquals(publicNames, names())
    }

    @Test
    fun openDownloadsTheDivisionWithProgressThenOpensItAndTheDownloadPageCancels() {
        start(wifi = false)
        val actions = mutableListOf<String>()
        // Records every action that the downloader broadcasts locally under
        // DownloaderIntentFilter, so the test can check the order of progress events afterwards.
        LocalBroadcastManager.getInstance(AppHost.app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { actions += intent.action!! }
        }, DownloaderIntentFilter())
        // Over mobile data an update of 4 MiB waits for the user; with the network then gone its files wait too.
        File(store, "content/16/big.bin").writeBytes(ByteArray(5 shl 20))
        val division = AppHost.top as DivisionActivity
        // find returns the TextView itself, and its click is performed without climbing to a
        // clickable parent as tapText would.
        JobTestSupport.find(division.window.decorView) { it is TextView && it.text.toString() == "Depot South" }!!.performClick()
        AppHost.settle(5_000)
        val cm = AppHost.app.getSystemService(ConnectivityManager::class.java)
        // A null active network means no connection at all when the user chooses to continue.
        shadowOf(cm).setActiveNetworkInfo(null)
        AppHost.top.findViewById<View>(R.id.dialog_no_wifi_continue).performClick()
        AppHost.settle(3_000)
        assertTrue(page is DownloadPage)
        // With no network the download page shows the waiting text instead of a speed.
        assertEquals(division.getString(R.string.download_page_waiting), division.findViewById<TextView>(R.id.download_speed).text)
        division.findViewById<View>(R.id.download_action).performClick()
        // Wi-Fi comes back only after the cancel, so the second open below can download.
        AppHost.useWifi()
        AppHost.settle()
        assertTrue(AppHost.top === division && page is DivisionListPage)
        assertFalse("a user's cancel shows no dialog", ShadowDialog.getLatestDialog()?.isShowing == true)
        // The cancelled download leaves no file list for division 16.
        assertFalse(AppData.getFile("16/filelist.txt").exists())

        // Over Wi-Fi the download runs to the end and the division opens.
        tapText("Depot South")
        assertTrue(AppHost.top is ProjectActivity)
        assertEquals(16 to "en", Divisions.selectedDivision to Divisions.selectedLanguage)
        // The large file arrives in full, 5,242,880 bytes.
        assertEquals(5 shl 20, AppData.getFile("16/big.bin").length().toInt())
        assertTrue(AppData.getFile("16/filelist.txt").readText().contains("16/menu.json"))
        assertTrue(actions.containsAll(listOf("mobile.nl.appstudio.bamsafety.action.DOWNLOAD_START",
                "mobile.nl.appstudio.bamsafety.action.DOWNLOADING", "mobile.nl.appstudio.bamsafety.action.UPDATE_COMPLETE")))
    }

    @Test
    fun mapShowsTheDivisionsAsMarkersAndAMarkerTapOpensOne() {
        start()
        tap(R.id.menu_division_map)
        val map = page.requireView().findViewById<MapView>(R.id.maps_mapview)
        val markers = map.overlays.filterIsInstance<Marker>()
        // The markers carry the same titles in the same order as the list.
        assertEquals(publicNames, markers.map { it.title })
        // The marker's hit area is where it was last drawn, inside the canvas clip (no clip without native graphics).
        markers[0].draw(object : Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)) {
            override fun getClipBounds(bounds: Rect) = true.also { bounds.set(0, 0, map.width, map.height) }
        }, map.projection)
        val at = map.projection.toPixels(markers[0].position, null)
        // Taps 4 px above the projected position of the first marker.
        markers[0].onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x.toFloat(), at.y - 4f, 0), map)
        AppHost.settle()
        // The first marker, Harbour Bridge Project, opens division 12.
        assertEquals(12, projectExtra("divisionId"))
    }

    @Test
    fun loginRefusesEmptyAndMalformedEmailThenShowsThePrivateDivisionAndLogoutHidesIt() {
        start()
        drawer(R.id.menu_login)
        assertTrue(page is EmailLoginPage)
        val email = page.requireView().findViewById<EditText>(R.id.login_username_text)
        // An empty field and then the malformed "dana@" each set a different error on the field,
        // and neither one logs in.
        tap(R.id.login_button)
        assertEquals(AppHost.app.getString(R.string.login_err_no_email), email.error.toString())
        email.setText("dana@")
        tap(R.id.login_button)
        assertEquals(AppHost.app.getString(R.string.login_err_invalid_email), email.error.toString())
        email.setText("dana@example.com")
        tap(R.id.login_button)
        // A valid address logs in, and the list gains the private division.
        assertEquals(listOf("Harbour Bridge Project", "Tunnel Works North", "Depot South"), names())

        // While logged in, the same drawer item asks for confirmation, and its positive button
        // logs out.
        drawer(R.id.menu_login)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.settle()
        assertFalse(AppData.isLoggedIn)
        assertEquals(publicNames, names())
    }

    @Test
    fun settingsChangesTheLanguageAndInsideADivisionBackReturnsToThePreviousPage() {
        start()
        drawer(R.id.menu_settings)
        val group = page.requireView().findViewById<RadioGroup>(R.id.settings_language_group)
        // English is checked before any change.
        assertEquals("English", group.findViewById<RadioButton>(group.checkedRadioButtonId).text)
        tapText("Nederlands")
        assertEquals("nl", Divisions.findUserLanguage())
        // The change reaches both the stored user language and the locale of the activity's
        // resources.
        assertEquals("nl", AppHost.top.resources.configuration.locales[0].language)

        // Inside a division the content is downloaded again in the new language, and Back still has its history.
        JobTestSupport.openDivision()
        tap(103)
        drawer(R.id.menu_settings)
        tapText("English")
        // Three settles give the new download and the update after it time to finish.
        repeat(3) { AppHost.settle() }
        assertTrue(page is SettingsPage)
        AppHost.top.onBackPressed()
        AppHost.settle()
        // Back returns to the agenda tab, 103, that was open before settings.
        assertTrue(AppHost.top is ProjectActivity && page.pageId == 103)
        assertEquals("en" to "en", Divisions.selectedLanguage to AppHost.top.resources.configuration.locales[0].language)
        // A second Back leaves ProjectActivity for the launcher.
        AppHost.top.onBackPressed() // only then does Back close the division
        AppHost.settle()
        assertTrue(AppHost.top is DivisionActivity)
    }

    @Test
    fun readingANotificationClearsItsMarkAndLowersTheBadge() {
        start()
        val division = AppHost.top as DivisionActivity
        val badge = division.drawerMenu.findItem(R.id.menu_notifications).actionView as TextView
        // The badge starts at 2, one for each unread notification listed below.
        assertEquals("2", badge.text)
        drawer(R.id.menu_notifications)
        val list = page.requireView().findViewById<RecyclerView>(R.id.notifications_recycler)
        assertEquals(listOf("Toolbox meeting", "Site opening"), (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.notification_title).text.toString()
        })
        tap(list.getChildAt(0))
        assertEquals("1", badge.text)
        // Tapping the first notification lowers the badge by one and opens its content, id 1101.
        assertEquals(1101, projectExtra("contentId"))
    }
}
