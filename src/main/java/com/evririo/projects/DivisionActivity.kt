/*
 * Runs the start-up flow that turns division metadata into a screen. A fresh start shows a spinner
 * and asks Divisions for metadata, and the result comes back through onDivisionUpdate. That method
 * then opens a requested or first division, builds the list/map bottom bar, forces a login, or
 * offers a retry. Opening a division either starts ProjectActivity at once or shows a download
 * page; in the second case a DownloadCompletionListener waits for the update broadcast and hands
 * back to onDivisionDownloadComplete. When AppData.skipDivisionScreen is set, the activity
 * finishes after handing off.
 */
package com.evririo.projects

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.evririo.kutils.LocaleHelper
import com.evririo.kutils.extention.createArguments
import com.evririo.kutils.extention.postDelayed
import com.evririo.kutils.json.getObject
import com.evririo.kutils.json.optInt
import com.evririo.projects.data.AppData
import com.evririo.projects.data.ContentItem
import com.evririo.projects.data.DivisionUpdateEvent
import com.evririo.projects.data.Divisions
import com.evririo.projects.data.downloader.DownloadService
import com.evririo.projects.data.downloader.DownloaderIntentFilter
import com.evririo.projects.data.files.FileManager
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.divisions.DivisionListPage
import com.evririo.projects.page.download.DownloadPage
import com.evririo.projects.page.login.EmailLoginPage
import com.evririo.projects.page.login.PasswordLoginPage
import com.evririo.projects.page.maps.MapsPage
import com.evririo.projects.view.bottombar.BottomBarView
import com.google.android.material.navigation.NavigationView
import mobile.nl.appstudio.bamsafety.R

class DivisionActivity : BaseActivity() {

    companion object {
        /**
         * CLEAR_TOP with SINGLE_TOP makes a running instance get the intent in onNewIntent instead
         * of starting a second copy. A null item adds no extras, so routing falls through to the
         * non-division branches.
         */
        fun getLaunchIntent(context: Context, item: ContentItem?): Intent = Intent(context, DivisionActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (item != null) {
                putExtra("mobile.nl.appstudio.bamsafety.extra.divisionId", item.divisionId)
                putExtra("mobile.nl.appstudio.bamsafety.extra.contentId", item.contentId)
            }
        }
    }

    /**
     * Set by showForcedLogin and cleared in onLoginChanged, so only a login that ends a forced
     * login unlocks the drawer and reloads.
     */
    private var isInForcedLogin = false
    /**
     * Receivers registered by openDivision; each leaves the list on UPDATE_COMPLETE, and any left
     * over are unregistered in onDestroy.
     */
    private val downloadListeners = mutableListOf<DownloadCompletionListener>()
    /**
     * Language captured at creation; onRestart compares it with the current one to decide whether
     * to recreate.
     */
    private lateinit var locale: String

    override fun onCreate(savedInstanceState: Bundle?) {
        // A restored instance starts with isLoading false, so setupBottomBar adds the list and map
        // items without waiting for a fresh metadata load.
        isLoading = savedInstanceState == null
        window.setBackgroundDrawableResource(R.color.splash_screen_background)

        locale = LocaleHelper.getLanguage(this)
        super.onCreate(savedInstanceState)

        // onDivisionUpdate is called when a metadata update finishes, both for the initial load
        // and for retries from showUpdateRetryDialog.
        Divisions.divisionUpdateEvent.addListener(this, this::onDivisionUpdate)

        // Metadata is fetched only on a fresh start; a restored instance keeps its restored pages.
        if (savedInstanceState == null) {
            setLoading(true)
            Divisions.updateMetaAsync()
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Pages are rebuilt only when nothing is shown or the backstack is empty. A language
        // change made while the activity was stopped forces a full recreate.
        if (shouldSetupPages)
            setupBottomBar()
        if (locale != LocaleHelper.getLanguage(this)) recreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A download that has not completed yet no longer reports to this activity.
        downloadListeners.forEach { LocalBroadcastManager.getInstance(this).unregisterReceiver(it) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent lets onDivisionUpdate read the new extras, and the synthetic successful event
        // runs the same routing as a finished load.
        setIntent(intent)
        onDivisionUpdate(DivisionUpdateEvent(true))
    }

    /**
     * Order of checks: explicit division extra, then skip-division mode, then empty metadata, then
     * the normal bottom bar. With extras divisionId 5 and contentId 12, openDivision(5, 12) runs
     * and both extras are removed, so a later update event does not reopen division 5. With no
     * metadata, a successful load shows the bottom bar (or a forced login when login is required
     * and absent), while a failed load shows the retry dialog.
     */
    private fun onDivisionUpdate(event: DivisionUpdateEvent?) {
        if (event == null)
            return
        setLoading(false)

        val divisionId = intent.getIntExtra("mobile.nl.appstudio.bamsafety.extra.divisionId", -1)
        val contentId = intent.getIntExtra("mobile.nl.appstudio.bamsafety.extra.contentId", -1)

        val divisionMetas = Divisions.getDivisionMetas()
        if (divisionId != -1) {
            openDivision(divisionId, contentId)
            intent.removeExtra("mobile.nl.appstudio.bamsafety.extra.divisionId")
            intent.removeExtra("mobile.nl.appstudio.bamsafety.extra.contentId")
        } else if (AppData.skipDivisionScreen) {
            openFirstDivision()
        } else if (divisionMetas.isEmpty()) {
            if (event.success) {
                if (Config.LOGIN_TYPE == Config.LoginType.NONE || AppData.isLoggedIn) {
                    setupBottomBar()
                } else {
                    showForcedLogin()
                }
            } else {
                showUpdateRetryDialog()
            }
        } else {
            setupBottomBar()
        }
    }

    override fun setupDrawer() {
        super.setupDrawer()

        // Hides the drawer entry that would lead back to this same activity.
        findViewById<NavigationView>(R.id.drawer_nav_view).menu.findItem(R.id.menu_division_activity)?.isVisible = false

        drawerNavHeader.bindApp()
    }

    /**
     * True while no page is shown or the backstack is empty, so setup never replaces pages the
     * user has navigated into.
     */
    private val shouldSetupPages: Boolean
        get() = currentPage == null || backstack.isEmpty

    override fun setupBottomBar() {
        if (!shouldSetupPages) return

        super.setupBottomBar()

        drawerNavHeader.bindApp()

        // While loading, the bottom bar is hidden and left empty. removeAllViews first keeps
        // repeated calls from adding the two items twice.
        if (!isLoading) {
            findViewById<BottomBarView>(R.id.bottom_bar).removeAllViews()
            findViewById<BottomBarView>(R.id.bottom_bar).addItem(R.id.menu_division_list, R.string.action_division_list, R.drawable.ic_list)
            findViewById<BottomBarView>(R.id.bottom_bar).addItem(R.id.menu_division_map, R.string.action_division_map, R.drawable.ic_map)
        }
    }

    private var isLoading = false
    /**
     * Created once and reused, so setLoading can add and remove the same spinner many times.
     */
    private val loadingSpinner: ProgressBar by lazy { createLoadingSpinner() }

    private fun setLoading(isLoading: Boolean) {
        this.isLoading = isLoading
        // Removing first means the spinner is never added while it already has a parent; removing
        // a view that is not a child does nothing.
        findViewById<RelativeLayout>(R.id.content_root_view).removeView(loadingSpinner)

        if (isLoading) {
            findViewById<RelativeLayout>(R.id.content_root_view).addView(loadingSpinner)
            findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            hideBottomBar(true)
            hideToolbar(true)
        } else {
            findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            // Posted so the background swap happens after the current frame work, and skipped if
            // the activity is already finishing.
            findViewById<DrawerLayout>(R.id.drawer_layout).post {
                if (!isFinishing)
                    window.setBackgroundDrawableResource(R.color.windowBackground)
            }
        }
    }

    private fun createLoadingSpinner(): ProgressBar {
        return ProgressBar(this).apply {
            id = View.generateViewId()
            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
            isIndeterminate = true

            // On a dark splash background the spinner is tinted white so it stays visible.
            if (!resources.getBoolean(R.bool.light_splash_screen)) {
                indeterminateDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            }
        }
    }

    override fun createBottomBarPage(itemView: View, itemId: Int): BasePage? = when (itemId) {
        R.id.menu_division_list -> DivisionListPage()
        // The map page is told through its arguments to show divisions.
        R.id.menu_division_map -> MapsPage().apply { createArguments().putBoolean("mobile.nl.appstudio.bamsafety.extra.showDivisions", true) }
        else -> super.createBottomBarPage(itemView, itemId)
    }

    /**
     * Leaves the download page first: pop the backstack, or show no page when there is nothing to
     * pop, then drop any DownloadPage still stacked. Success with content calls openDivision
     * again, which now finds the content and launches ProjectActivity. Empty content or an error
     * shows a dialog, and dismissing it finishes in skip mode. The error "Cancelled" skips the
     * dialog. Dialogs are only built while the activity is neither finishing nor destroyed.
     */
    internal fun onDivisionDownloadComplete(divisionId: Int, contentId: Int, language: String, isSuccessful: Boolean, error: String?) {
        forceNextPageChange()

        if (currentPage is DownloadPage && !popBackStack()) {
            showPage(null, true)
        }

        backstack.removeAll { it is DownloadPage }

        if (isSuccessful) {
            if (Divisions.isContentEmpty(divisionId, language)) {
                val title = getString(R.string.dialog_division_no_content_title)
                val message = getString(R.string.dialog_division_no_content)

                if (!isFinishing && !isDestroyed) {
                    AlertDialog.Builder(this).apply {
                        setTitle(title)
                        setMessage(message)
                        setPositiveButton(android.R.string.ok, null)
                        setOnDismissListener { finishIfSkipDivisions() }
                    }.show()
                }
            } else {
                openDivision(divisionId, contentId)
            }
        } else {
            if (error != "Cancelled") {
                if (!isFinishing && !isDestroyed) {
                    AlertDialog.Builder(this).apply {
                        setTitle("")
                        setMessage(error)
                        setPositiveButton(android.R.string.ok, null)
                        setOnDismissListener { finishIfSkipDivisions() }
                    }.show()
                }
            } else {
                finishIfSkipDivisions()
            }
        }
    }

    /**
     * The dialog cannot be dismissed by back or by outside touch, so the user must either leave
     * (cancel finishes the activity) or retry. Retrying shows the spinner again and waits for the
     * next onDivisionUpdate.
     */
    private fun showUpdateRetryDialog() {
        val message = getString(R.string.no_divisions_network)
        val dialog = AlertDialog.Builder(this).apply {
            setMessage(message)
            setCancelable(false)
            setNegativeButton(android.R.string.cancel) { _, _ -> finish() }
            setPositiveButton(R.string.action_try_again) { _, _ ->
                setLoading(true)
                Divisions.updateMetaAsync()
            }
        }.show()

        dialog.setCanceledOnTouchOutside(false)
    }

    /**
     * An unknown division id is logged and ignored. If content exists and is not empty for the
     * user's language, ProjectActivity starts at once. Otherwise a receiver is registered and the
     * download page is shown. fileManager.update runs in both branches.
     */
    fun openDivision(divisionId: Int, contentId: Int = -1) {
        if (isFinishing) return
        val divisionMeta = Divisions.getDivisionMeta(divisionId)
        val language = Divisions.findUserLanguage()

        if (divisionMeta == null) {
            Log.e(DivisionActivity::class.java.simpleName, "Failed to open division $divisionId (item $contentId). Division $divisionId not found", IllegalStateException())
            return
        }

        val intent = Intent(this, ProjectActivity::class.java).apply {
            putExtra("mobile.nl.appstudio.bamsafety.extra.divisionId", divisionId)
            putExtra("mobile.nl.appstudio.bamsafety.extra.lang", language)
            putExtra("mobile.nl.appstudio.bamsafety.extra.contentId", contentId)
        }

        if (AppData.skipDivisionScreen) {
            // In skip mode this activity's own intent gets NO_ANIMATION, since it only passes
            // through to ProjectActivity.
            this.intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        }

        val fileManager = FileManager.get(divisionId, language)
        if (Divisions.isContentAvailable(divisionId) && !Divisions.isContentEmpty(divisionId, language)) {
            openDivision(intent)
            finishIfSkipDivisions()
        } else {
            val receiver = DownloadCompletionListener(divisionId, contentId, language)
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, DownloaderIntentFilter())
            downloadListeners += receiver

            showPage(DownloadPage())
        }

        fileManager.update(this)
    }

    private fun showForcedLogin() {
        val page = when (Config.LOGIN_TYPE) {
            Config.LoginType.EMAIL -> EmailLoginPage()
            Config.LoginType.PASSWORD, Config.LoginType.NONE -> PasswordLoginPage()
        }

        showPage(page)
        isInForcedLogin = true

        findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    private fun openFirstDivision() {
        val divisionMetas = Divisions.getDivisionMetas()
        // Takes the first entry of the metadata and opens it only for a positive id; a
        // non-positive id leaves the activity as it is.
        val id = divisionMetas.getObject(0).optInt("division_id")
        if (id > 0)
            openDivision(id)
    }

    /**
     * The language extra is applied through LocaleHelper before ProjectActivity starts, and a
     * blank or missing value leaves the locale unchanged.
     */
    private fun openDivision(intent: Intent) {
        val locale = intent.getStringExtra("mobile.nl.appstudio.bamsafety.extra.lang")
        if (!locale.isNullOrBlank())
            LocaleHelper.setLocale(this, locale)

        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

        finishIfSkipDivisions()
    }

    private fun finishIfSkipDivisions() {
        if (AppData.skipDivisionScreen)
            finish()
    }

    override fun onLoginChanged(isLoggedIn: Boolean) {
        super.onLoginChanged(isLoggedIn)
        // Only a successful login during a forced login unlocks the drawer and shows the spinner;
        // other login changes just reach the base class.
        if (isLoggedIn && isInForcedLogin) {
            isInForcedLogin = false
            findViewById<DrawerLayout>(R.id.drawer_layout).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            setLoading(true)
        }
    }

    /**
     * One receiver per openDivision call that has to wait for a download, holding the ids and
     * language that onDivisionDownloadComplete needs.
     */
    inner class DownloadCompletionListener(val divisionId: Int, val contentId: Int, val language: String) : BroadcastReceiver() {

        /**
         * Uptime at DOWNLOAD_START. It stays 0 if no start broadcast arrives, which makes the
         * computed delay negative and therefore 0.
         */
        private var startTime: Long = 0

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "mobile.nl.appstudio.bamsafety.action.DOWNLOAD_START" -> {
                    startTime = SystemClock.uptimeMillis()
                }
                "mobile.nl.appstudio.bamsafety.action.UPDATE_COMPLETE" -> {
                    // Unregistering before anything else means later broadcasts for other
                    // downloads cannot trigger this listener a second time.
                    LocalBroadcastManager.getInstance(this@DivisionActivity).unregisterReceiver(this)
                    downloadListeners -= this

                    if (isFinishing)
                        return
                    // wait until at least 500 ms have passed since the download started
                    val minimumDelayBetweenDialogAndScreenChange = 500
                    // Keeps at least 500 ms between start and screen change. Started 200 ms ago
                    // gives 500 - 200 = 300 ms; started 800 ms ago gives -300, which is raised to
                    // 0.
                    val delay = (minimumDelayBetweenDialogAndScreenChange - (SystemClock.uptimeMillis() - startTime)).coerceAtLeast(0)
                    // The Handler uses the current thread's looper, which is the main thread here
                    // because LocalBroadcastManager delivers broadcasts there.
                    Handler().postDelayed(delay.toInt()) {
                        onDivisionDownloadComplete(
                            divisionId,
                            contentId,
                            language,
                            intent.getBooleanExtra(DownloadService.EXTRA_SUCCESS, false),
                            intent.getStringExtra(DownloadService.EXTRA_ERROR)
                        )
                    }
                }
            }
        }

    }

}
