/*
 * Shows one division's content. It copies the division id and language from the launching intent
 * into the shared Divisions state, builds the bottom bar from that division's content items, and
 * routes content ids to pages, bottom bar items or drawer entries. It listens to
 * Divisions.downloadCompleteEvent. A finished language download recreates the activity, while a
 * content update rebuilds the bottom bar, sometimes only after a dialog. Intent extras hold state
 * across recreation: contentId is the page to reopen, hasViewedContentId marks that it was shown,
 * and failedLanguageLoad triggers a one-time error dialog.
 */
package com.evririo.projects

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.evririo.kutils.extention.createArguments
import com.evririo.kutils.json.getInt
import com.evririo.kutils.json.getString
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optArray
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString
import com.evririo.kutils.view.BadgedToolbar
import com.evririo.projects.data.AppData
import com.evririo.projects.data.Divisions
import com.evririo.projects.data.DownloadCompleteEvent
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.PageFactory
import com.evririo.projects.page.imagegrid.ImageGridPage
import com.evririo.projects.page.maps.MapsPage
import com.evririo.projects.page.safie.SafieFormPage
import com.evririo.projects.page.toolbox.ToolboxPage
import com.evririo.projects.util.Statistics
import com.evririo.projects.view.SplashScreen
import com.evririo.projects.view.bottombar.BottomBarView
import mobile.nl.appstudio.bamsafety.R
import com.google.android.material.navigation.NavigationView

class ProjectActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Selects the division and loads its content before super.onCreate, so whatever the base
        // class builds during creation already sees the chosen division.
        setDivisionsContentId()

        // A value of -1 means no page was requested; onDownloadComplete and popBackStack later
        // rewrite this same extra.
        val initialPageId = intent.getIntExtra("mobile.nl.appstudio.bamsafety.extra.contentId", -1)
        super.onCreate(savedInstanceState)

        Divisions.downloadCompleteEvent.addListener(this) { onDownloadComplete(it) }

        // Only on a fresh start: a restored instance, including one made by recreate(), gets no
        // splash and does not open the initial page here.
        if (savedInstanceState == null) {
            // Content stays hidden until the splash animation finishes.
            findViewById<RelativeLayout>(R.id.content_root_view).visibility = View.INVISIBLE
            showSplashScreen(Divisions.selectedDivision) {
                findViewById<RelativeLayout>(R.id.content_root_view).visibility = View.VISIBLE
            }

            if (initialPageId != -1) {
                // Posted so it runs after onCreate returns and the bottom bar exists; false keeps
                // this first page off the backstack.
                Handler().post { openContentItem(initialPageId, false) }
            }
        }

        if (intent.hasExtra("mobile.nl.appstudio.bamsafety.extra.failedLanguageLoad")) {
            // Removed before showing the dialog, so a later recreate of this intent does not
            // repeat it.
            intent.removeExtra("mobile.nl.appstudio.bamsafety.extra.failedLanguageLoad")

            val message = getString(R.string.err_language_not_changed)

            // Skips showing a window on an activity that is already going away.
            if (!isFinishing && !isDestroyed) {
                val dialog = AlertDialog.Builder(this)
                dialog.setTitle("")
                dialog.setMessage(message)
                dialog.setPositiveButton(android.R.string.ok, null)
                dialog.setOnDismissListener { }
                dialog.show()
            }
        }
    }

    /**
     * Tries, in order: id 0 selects the first bottom bar item; a content item with a content_id
     * opens a page from PageFactory; a bottom bar view with that id is selected; a drawer item is
     * handled by onNavigationItemSelected. Otherwise it only logs, and stays silent while content
     * is empty, reloading or downloading, since the id may appear once loading ends. If the id is
     * already current or pending, the call does nothing.
     */
    fun openContentItem(contentId: Int, updateBackstack: Boolean = true) {
        if (currentPage?.pageId == contentId) return
        if (pendingPage?.pageId == contentId) return

        if (contentId == 0) {
            val defaultItem = findViewById<BottomBarView>(R.id.bottom_bar).getChildAt(0)
            findViewById<BottomBarView>(R.id.bottom_bar).selectItem(defaultItem.id)
        } else {
            // Check Contents
            val divisionContent = Divisions.currentContent
            val contentItem = divisionContent.findById(contentId)

            when {
                contentItem != null && contentItem.getInt("content_id") != null ->
                    PageFactory.createContentPage(this, contentItem)?.let {
                        forceNextPageChange()
                        showPage(page = it, addToBackstack = updateBackstack)
                        // Marks that the page the launch intent asked for has been shown, so
                        // onDownloadComplete will not open it again.
                        if (contentId == intent.getIntExtra("mobile.nl.appstudio.bamsafety.extra.contentId", -1))
                            intent.putExtra("mobile.nl.appstudio.bamsafety.extra.hasViewedContentId", true)
                    }
                // Bottom bar items use the content's menu_id as their view id, so a content id can
                // match a bar item directly.
                findViewById<BottomBarView>(R.id.bottom_bar).findViewById<View>(contentId) != null -> {
                    forceNextPageChange()
                    findViewById<BottomBarView>(R.id.bottom_bar).selectItem(contentId)
                }
                // A missing item (null) and an unhandled item (false) both fall through to the
                // next branch.
                drawerMenu.findItem(contentId)?.let { onNavigationItemSelected(it) } == true ->
                    // Do nothing, menu item selection handles specified menu item id
                    Unit

                // Page isn't found
                else -> if (divisionContent.data.isNotEmpty() && !Divisions.isReloading && !Divisions.isDownloading)
                    Log.e(ProjectActivity::class.java.simpleName, "Cannot find item with contentId $contentId")
            }
        }
    }

    /**
     * Called from onCreate and again after a content update. A missing division id becomes 0 and a
     * missing language an empty string. Only positive ids are counted in Statistics.
     */
    fun setDivisionsContentId() {
        val divisionId = intent.getIntExtra("mobile.nl.appstudio.bamsafety.extra.divisionId", 0)
        val lang = intent.getStringExtra("mobile.nl.appstudio.bamsafety.extra.lang") ?: ""

        Divisions.selectedDivision = divisionId
        Divisions.selectedLanguage = lang

        Divisions.loadCurrentDivisionContent()

        if (divisionId > 0)
            Statistics.addValue("open division", "division_id" to divisionId)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Removes the notification posted under tag "Auto update" with the division id as its id,
        // e.g. division 7 clears ("Auto update", 7).
        notificationManager.cancel("Auto update", divisionId)
    }

    override fun onStart() {
        super.onStart()

        if (ProjectApp.INSTANCE.isInBackground)
            AppData.reload()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Also runs on recreate(). That is why onDownloadComplete writes the language into the
        // intent: setDivisionsContentId restores the selection from it.
        Divisions.resetSelection()
    }

    override fun setupDrawer() {
        super.setupDrawer()
        drawerNavHeader.bindDivision(Divisions.getDivisionMeta(Divisions.selectedDivision))

        // With the division screen skipped, the drawer entry leading back to it is hidden.
        if (AppData.skipDivisionScreen) {
            val menuItem = findViewById<NavigationView>(R.id.drawer_nav_view).menu.findItem(R.id.menu_division_activity)
            menuItem.isVisible = false
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Returning to the division screen is done by finishing this activity; the base handler
        // never sees this item.
        if (item.itemId == R.id.menu_division_activity) {
            finish()
            return true
        }

        return super.onNavigationItemSelected(item)
    }

    override fun setupBottomBar() {
        super.setupBottomBar()
        // The bottom bar is filled only after the base setup has run.
        setupDivisionContent()
    }

    /**
     * The fixed ids for safie form, safie grid and toolbox map straight to their pages. Any other
     * id is looked up as division content, and maps pages get showContent set to true. Returns
     * null when nothing matches.
     */
    override fun createBottomBarPage(itemView: View, itemId: Int): BasePage? {
        when (itemId) {
            R.id.menu_safie_form -> return SafieFormPage()
            R.id.menu_safie_grid -> return ImageGridPage()
            R.id.menu_toolbox -> return ToolboxPage()
        }

        val contentObject = Divisions.currentContent.findById(itemId)
        if (contentObject != null) {
            val page = PageFactory.createBottomBarPage(this, contentObject)

            if (page is MapsPage) {
                page.createArguments().putBoolean("mobile.nl.appstudio.bamsafety.extra.showContent", true)
            }

            return page
        }

        return null
    }

    /**
     * Rebuilds the bottom bar from Divisions.currentContent: one item per non-empty content
     * object, in data order, then the safie and toolbox items. If there is no displayable content,
     * a dialog appears whose dismissal finishes the activity, and the bar stays empty.
     */
    private fun setupDivisionContent() {
        val divisionContent = Divisions.currentContent

        // On a rebuild after an update, old views and cached pages are dropped and the next page
        // change is forced, so stale pages are not reused.
        if (findViewById<BottomBarView>(R.id.bottom_bar).childCount > 0) {
            findViewById<BottomBarView>(R.id.bottom_bar).removeAllViews()
            clearPageCache()
            forceNextPageChange()
        }

        val hasDisplayableContent = divisionContent.data.objects().any { !PageFactory.isPageEmpty(it) }
        if (!hasDisplayableContent) {
            val title = getString(R.string.dialog_division_no_content_title)
            val message = getString(R.string.dialog_division_no_content)

            if (!isFinishing && !isDestroyed) {
                val dialog = AlertDialog.Builder(this)
                dialog.setTitle(title)
                dialog.setMessage(message)
                dialog.setPositiveButton(android.R.string.ok, null)
                dialog.setOnDismissListener { finish() }
                dialog.show()
            }

            return
        }

        for (item in divisionContent.data.objects()) {
            if (PageFactory.isPageEmpty(item))
                continue

            val menuId = item.optInt("menu_id")
            val title = item.optString("title")

            when {
                // Two specific news menu ids get their own icons; every other news item gets the
                // generic news icon.
                item["content_type"] == "system_type_contentsextended_news" ->
                    findViewById<BottomBarView>(R.id.bottom_bar).addItem(
                            itemId = menuId,
                            title = title,
                            icon = ContextCompat.getDrawable(this, when (menuId) {
                                2706 -> R.drawable.ic_mhwb
                                2707 -> R.drawable.ic_speak_up
                                else -> R.drawable.ic_news
                            }))
                item["content_type"] == "system_type_contentsextended_agenda" ->
                    findViewById<BottomBarView>(R.id.bottom_bar).addItem(
                            itemId = menuId,
                            title = title,
                            icon = ContextCompat.getDrawable(this, R.drawable.ic_calendar))
                item["content_type"] == "system_type_enquette" ->
                    findViewById<BottomBarView>(R.id.bottom_bar).addItem(
                            itemId = menuId,
                            title = title,
                            icon = ContextCompat.getDrawable(this, R.drawable.ic_form))
                item["content_type"] == "system_type_map" ->
                    findViewById<BottomBarView>(R.id.bottom_bar).addItem(
                            itemId = menuId,
                            title = title,
                            icon = ContextCompat.getDrawable(this, R.drawable.ic_map))
                item["content_type"] == "system_type_poll" ->
                    findViewById<BottomBarView>(R.id.bottom_bar).addItem(
                            itemId = menuId,
                            title = title,
                            icon = ContextCompat.getDrawable(this, R.drawable.ic_poll))
                else -> Log.w(ProjectActivity::class.java.simpleName,
                        "Unknown page content type '${item["content_type"]}'")
            }
        }

        // The safie form and grid items are added when the content has safies.
        if (divisionContent.safieSettings.isNotEmpty() || divisionContent.safieData.isNotEmpty()) {
            findViewById<BottomBarView>(R.id.bottom_bar).addItem(
                    itemId = R.id.menu_safie_form,
                    titleResourceId = R.string.action_menu_safie_form,
                    icon = R.drawable.ic_camera_take)
            findViewById<BottomBarView>(R.id.bottom_bar).addItem(
                    itemId = R.id.menu_safie_grid,
                    titleResourceId = R.string.action_menu_safie_grid,
                    icon = R.drawable.ic_images_small)
        }

        // The toolbox entry appears only when the raw content JSON has a non-empty "toolbox"
        // array.
        if (Divisions.currentContent.json.optArray("toolbox").isNotEmpty()) {
            findViewById<BottomBarView>(R.id.bottom_bar).addItem(
                    itemId = R.id.menu_toolbox,
                    titleResourceId = R.string.action_menu_toolbox,
                    icon = R.drawable.icon_starters)
        }
    }

    /**
     * When a language change is pending, the activity recreates itself. The intent then carries
     * the top page id and the new language, plus a flag if the download failed. When content was
     * updated instead, the division is reloaded and the bottom bar is rebuilt. A requested page is
     * reopened if it was never viewed. With no page to open and more than one page on the
     * backstack, a dialog comes first and the rebuild waits for its dismissal. With neither case,
     * nothing changes.
     */
    private fun onDownloadComplete(result: DownloadCompleteEvent) {
        if (Divisions.pendingLanguage != null) {
            // Language download complete, recreate to show actual new language translations
            intent.removeExtra("mobile.nl.appstudio.bamsafety.extra.hasViewedContentId")
            intent.putExtra("mobile.nl.appstudio.bamsafety.extra.contentId", backstack.peek()?.pageId)

            intent.putExtra("mobile.nl.appstudio.bamsafety.extra.lang", Divisions.selectedLanguage)
            if (!result.success)
                intent.putExtra("mobile.nl.appstudio.bamsafety.extra.failedLanguageLoad", true)

            recreate()
        } else if (result.hasUpdated) {
            setDivisionsContentId()

            val contentItemId = intent.getIntExtra("mobile.nl.appstudio.bamsafety.extra.contentId", -1)
            // Example: contentId 42 with hasViewedContentId absent gives true; -1, or 42 already
            // viewed, gives false.
            val shouldOpenContentItem = !(contentItemId == -1 || intent.getBooleanExtra("mobile.nl.appstudio.bamsafety.extra.hasViewedContentId", false))
            if (!shouldOpenContentItem && shouldShowUpdateDialog()) {
                val message = getString(R.string.update_available)

                if (!isFinishing && !isDestroyed) {
                    val dialog = AlertDialog.Builder(this)
                    dialog.setTitle("")
                    dialog.setMessage(message)
                    dialog.setPositiveButton(android.R.string.ok, null)
                    dialog.setOnDismissListener { setupDivisionContent() }
                    dialog.show()
                }
            } else {
                setupDivisionContent()

                if (shouldOpenContentItem)
                    // false keeps the reopened page off the backstack.
                    openContentItem(contentItemId, updateBackstack = false)
            }
        }
    }

    /**
     * The splash title is the "name" of the division meta whose division_id matches, or an empty
     * string if none matches. The splash is inflated against the decor view without attaching, and
     * start receives the decor view and toolbar.
     */
    private fun showSplashScreen(divisionId: Int, onFinishedListener: () -> Unit) {
        val contentTitle = Divisions.getDivisionMetas().objects()
                .firstOrNull { it["division_id"] == divisionId }
                ?.getString("name")
                ?: ""

        val content = window.decorView as ViewGroup
        val splashScreen = layoutInflater.inflate(R.layout.view_splash, content, false) as SplashScreen
        splashScreen.setSplashText(contentTitle)
        splashScreen.setAnimationListener { onFinishedListener() }
        splashScreen.start(content, findViewById<BadgedToolbar>(R.id.toolbar))
    }

    override fun onLoginChanged(isLoggedIn: Boolean) {
        super.onLoginChanged(isLoggedIn)

        if (isLoggedIn) return
        // On logout, the activity leaves only divisions whose meta marks them private with "Yes".
        if (Divisions.currentMeta.optString("private") != "Yes") return

        finish()
    }

    override fun popBackStack(): Boolean {
        // If the page being popped is the one the intent requested, the extra is dropped, so a
        // later update or recreate will not reopen it.
        if (backstack.peek()?.pageId == intent.getIntExtra("mobile.nl.appstudio.bamsafety.extra.contentId", -1))
            intent.removeExtra("mobile.nl.appstudio.bamsafety.extra.contentId")

        return super.popBackStack()
    }

    private fun shouldShowUpdateDialog(): Boolean {
        // More than one backstack page means the user has navigated past the first page, so a
        // rebuild is deferred behind the update dialog.
        return backstack.size > 1
    }
}
