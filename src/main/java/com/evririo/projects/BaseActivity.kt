/*
 * Hosts page fragments in one container, moves between them through a back stack, and keeps the
 * toolbar, drawer and bottom bar in step with the visible page. Every navigation request goes
 * through showPage. It defers the request until fragments are resumed, drops changes that come too
 * quickly, updates the back stack, and then either commits at once or calls changePage with an
 * optional transition; onPageChanged then updates orientation, menus, bar visibility and the back
 * arrow. Window insets go from the content root to the toolbar, then to the bottom bar, and what
 * is left reaches the current page as content padding. The hidden flags for the toolbar and bottom
 * bar, and the current and pending pages, are shared by the insets listeners, the layout listeners
 * and the navigation code.
 */
package com.evririo.projects

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.pm.ActivityInfo
import android.database.DataSetObserver
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.evririo.kutils.LocaleHelper
import com.evririo.kutils.PermissionHelper
import com.evririo.kutils.extention.commitNow
import com.evririo.kutils.extention.consumeSystemWindowInsets
import com.evririo.kutils.extention.contains
import com.evririo.kutils.extention.dp
import com.evririo.kutils.extention.resolveThemeDimen
import com.evririo.kutils.extention.round
import com.evririo.kutils.extention.systemWindowInsets
import com.evririo.kutils.extention.updatePadding
import com.evririo.kutils.json.optInt
import com.evririo.kutils.view.BadgedToolbar
import com.evririo.projects.data.AppData
import com.evririo.projects.data.DivisionUpdateEvent
import com.evririo.projects.data.Divisions
import com.evririo.projects.data.Notifications
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.DummyPage
import com.evririo.projects.page.PageFactory
import com.evririo.projects.page.PageFadeTransition
import com.evririo.projects.page.PageSlideTransition
import com.evririo.projects.page.hasView
import com.evririo.projects.util.BackStackManager
import com.evririo.projects.util.PageEntry
import com.evririo.projects.util.Statistics
import com.evririo.projects.view.BottomFitBitmapDrawable
import com.evririo.projects.view.DrawerHeader
import com.evririo.projects.view.removeSearchListeners
import com.evririo.projects.view.bottombar.BottomBarView
import com.google.android.material.navigation.NavigationView
import mobile.nl.appstudio.bamsafety.R

abstract class BaseActivity : AppCompatActivity(),
        BottomBarView.OnItemClickListener,
        NavigationView.OnNavigationItemSelectedListener {

    companion object {
        /**
         * Used by onPageChanged when a page's requestedOrientation is 0. USER_PORTRAIT is only
         * chosen on API levels above JELLY_BEAN_MR1; older devices get plain PORTRAIT.
         */
        private val DEFAULT_ORIENTATION = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1)
            ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        else
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Registered in onStart and unregistered in onStop, so badge counts only follow live changes
     * while the activity is started; onResume recounts to catch anything missed.
     */
    private val notificationsObserver = object : DataSetObserver() {
        override fun onChanged() {
            updateDrawerNotificationsBadge()
        }
        override fun onInvalidated() {
            updateDrawerNotificationsBadge()
        }
    }

    /**
     * Requests are made through withPermission, and results come back through
     * onRequestPermissionsResult, which forwards them here.
     */
    private val permissionHelper = PermissionHelper(this)

    /**
     * Created first in onCreate, before any setup that reads its size, such as the notifications
     * badge updated from setupDrawer.
     */
    protected lateinit var backstack: BackStackManager

    /**
     * True from onResumeFragments until onStop. While it is false, showPage only records the
     * request in pendingPage and returns false.
     */
    private var areFragmentsReady = false

    protected var currentPage: BasePage? = null
        private set

    /**
     * Holds only the latest request made while fragments were not ready; a later request
     * overwrites an earlier one. onResumeFragments shows it with animation and then clears it.
     */
    protected var pendingPage: BasePage? = null
        private set

    /**
     * Uptime in milliseconds of the last accepted page change; showPage rejects a new change less
     * than 350 ms after it unless forceNextPageChange is set.
     */
    private var lastPageChange: Long = 0L

    /**
     * One-shot flag. It stays set until a showPage call gets past the ready and same-page checks,
     * which then clears it.
     */
    private var forceNextPageChange: Boolean = false

    /**
     * Null until onCreateOptionsMenu runs, so onCreateToolbarMenu does nothing before the options
     * menu exists.
     */
    private var toolbarMenu: Menu? = null

    protected lateinit var drawerToggle: ActionBarDrawerToggle

    protected lateinit var drawerNavHeader: DrawerHeader

    /**
     * The last requested state. The insets listener and the first-layout listener read it to
     * reapply the negative margin after the toolbar's height changes.
     */
    private var isToolbarHidden = false

    /**
     * The last requested state. It is read by the bottom bar's insets listener, its first-layout
     * listener and both dispatchApplyContentPadding variants to decide whether the bar's height
     * counts as bottom padding.
     */
    private var isBottomBarHidden = false

    /**
     * Looked up again on each access rather than cached.
     */
    val drawerMenu: Menu
        get() = findViewById<NavigationView>(R.id.drawer_nav_view).menu

    protected open fun showLogoutDialog() {
        val alertMessage = getString(R.string.dialog_logout_confirmation)

        val builder = AlertDialog.Builder(this).apply {
            setMessage(alertMessage)
            setCancelable(false)
            setNegativeButton(
                    android.R.string.cancel,
                    ConfirmationDialogNegativeListener()
            )
            setPositiveButton(
                    android.R.string.ok,
                    ConfirmationDialogPositiveListener()
            )
        }

        builder.show().setCanceledOnTouchOutside(false)
    }

    /**
     * The drawer item whose id equals page.findMenuId() is checked and every other item is
     * unchecked. If no item matches, the drawer ends up with nothing checked. The same id is then
     * selected on the bottom bar.
     */
    protected open fun updateSelectedPage(page: BasePage) {
        val bottomBarMatchId = page.findMenuId()

        val nav = drawerMenu

        for (i in 0 until nav.size()) {
            val mi = nav.getItem(i)
            mi.isChecked = mi.itemId == bottomBarMatchId
        }

        findViewById<BottomBarView>(R.id.bottom_bar).selectVisually(bottomBarMatchId)
    }

    /**
     * Uses two commits. The first adds or attaches the new page hidden, so its view exists before
     * the transition records the starting scene. The second shows the new page and hides or
     * removes the old one, and the transition animates that change. On back navigation, the old
     * page is only removed right away when no transition runs.
     */
    @SuppressLint("CommitTransaction")
    private fun changePage(
            oldPage: BasePage?,
            newPage: BasePage?,
            transition: Transition?,
            allowStateLoss: Boolean,
            isBack: Boolean
    ) {
        val fm = supportFragmentManager

        if (newPage != null) {
            with(fm.beginTransaction()) {
                if (!newPage.isAdded) {
                    add(R.id.page_container, newPage)
                } else if (newPage.isDetached) {
                    attach(newPage)
                }

                // Kept hidden so the page does not appear before the transition has recorded the
                // starting scene.
                hide(newPage)

                // Committed synchronously because beginDelayedTransition below must run after the
                // view exists and before the show/hide commit.
                commitNow(allowStateLoss)
            }
        }

        if (transition != null) {
            /* keep the page contents themselves out of the transition */
            newPage?.view?.let { transition.excludeChildren(it, true) }
            oldPage?.view?.let { transition.excludeChildren(it, true) }

            if (oldPage != null && isBack) {
                // On animated back navigation the old page is only hidden below, and it is handed
                // to this listener together with the fragment manager.
                transition.addListener(
                        ChangePageTransitionListener(newPage, oldPage, isBack, fm)
                )
            }

            TransitionManager.beginDelayedTransition(findViewById<RelativeLayout>(R.id.content_root_view), transition)
        }

        if (oldPage != null) {
            // This hook runs for every outgoing page, including forward navigation where the page
            // is only hidden and stays cached.
            onPageRemoved(oldPage)

            if (oldPage.view != null) {
                oldPage.onHide()
            }
        }

        with (fm.beginTransaction()) {
            if (newPage != null) {
                show(newPage)
            }

            if (oldPage != null) {
                // Forward navigation hides the old page so it can be shown again from the cache.
                // Back navigation without a transition removes it. Back navigation with a
                // transition hides it and leaves it to the listener.
                if (transition != null || !isBack) {
                    hide(oldPage)
                } else {
                    remove(oldPage)
                }
            }

            commitNow(allowStateLoss)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must exist before setupDrawer, whose badge update reads backstack.size.
        backstack = BackStackManager(this)

        // Applies the default window flags before the layout is inflated; each page later adds its
        // own flags in showPage.
        setupWindowFlags(window)

        setContentView(R.layout.activity_base)

        setupToolbar()
        setupDrawer()
        setupBottomBar()

        AppData.loginChangeEvent.addListener(this, this::onLoginChanged)
        Divisions.divisionUpdateEvent.addListener(this, this::onDivisionChanged)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // Toolbar, then bottom bar, then page: each receives the insets left by the previous
            // one. The original insets are returned, so the root's own dispatch is unchanged.
            findViewById<RelativeLayout>(R.id.content_root_view).setOnApplyWindowInsetsListener { _, insets ->
                val consumedInsets = findViewById<BadgedToolbar>(R.id.toolbar).dispatchApplyWindowInsets(insets)

                val doubleConsumedInsets = findViewById<BottomBarView>(R.id.bottom_bar).dispatchApplyWindowInsets(consumedInsets)

                dispatchApplyContentPadding(doubleConsumedInsets)

                insets
            }

            findViewById<BadgedToolbar>(R.id.toolbar).setOnApplyWindowInsetsListener { v, insets ->
                v.layoutParams.height = round(resolveThemeDimen(this, android.R.attr.actionBarSize)) + insets.systemWindowInsetTop
                v.updatePadding(
                        insets.systemWindowInsetLeft,
                        insets.systemWindowInsetTop,
                        insets.systemWindowInsetRight
                )
                hideToolbar(isToolbarHidden)
                insets.consumeSystemWindowInsets(top=!isToolbarHidden)
            }

            findViewById<BottomBarView>(R.id.bottom_bar).setOnApplyWindowInsetsListener { _, insets ->
                val newInsets = findViewById<BottomBarView>(R.id.bottom_bar).onApplyWindowInsets(insets)
                // A hidden bar passes the original insets on, so the page still receives the
                // bottom inset that a visible bar would have consumed.
                hideBottomBar(isBottomBarHidden)
                if (isBottomBarHidden)
                    insets
                else
                    newInsets
            }
        }

        // Fragments are not resumed yet, so this showPage only stores the restored top as
        // pendingPage. The force flag is still set when onResumeFragments shows it, so the 350 ms
        // check cannot drop it.
        backstack.restore(savedInstanceState)
        if (!backstack.isEmpty) {
            forceNextPageChange()
            showPage(backstack.top, false, false)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        /** Disable any fragment restoration */
        outState.remove("android:support:fragments")

        backstack.onSaveInstanceState(outState)
    }

    override fun onResumeFragments() {
        super.onResumeFragments()

        areFragmentsReady = true

        if (pendingPage != null) {
            // The result is ignored; if showPage rejects the page, the pending request is still
            // cleared.
            showPage(pendingPage!!, false, true)
            pendingPage = null
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Brings the drawer toggle icon in line with the drawer state after restoration.
        drawerToggle.syncState()
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    override fun onResume() {
        super.onResume()

        // Login and notification state can change while the activity is stopped, when the
        // notifications observer is unregistered.
        updateDrawerLoginBtn()
        updateDrawerNotificationsBadge()
    }

    override fun onStart() {
        super.onStart()

        Notifications.registerObserver(notificationsObserver)

        // Paired with onStop, so a page with a view gets onShow and onHide around each start and
        // stop, as well as from showPage.
        if (currentPage?.view != null) {
            currentPage?.onShow()
        }
    }

    override fun onStop() {
        super.onStop()

        // Page requests made after this point are deferred to pendingPage until onResumeFragments.
        areFragmentsReady = false

        Notifications.unregisterObserver(notificationsObserver)

        if (currentPage?.view != null) {
            currentPage?.onHide()
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        backstack.onTrimMemory(level)
    }

    open fun clearPageCache() {
        // The current page is hidden but currentPage keeps pointing at it.
        currentPage?.onHide()

        backstack.clearCache()
    }

    /*
        note that onHide and onShow are not called
        for pages that do not have a view, though it is called for `pendingPage`
        if and when that is shown
     */
    @SuppressLint("CommitTransaction")
    fun showPage(page: BasePage?, replace: Boolean = false, animated: Boolean = true, addToBackstack: Boolean = true): Boolean {
        // Returns false because nothing was shown yet. Passing null here clears any earlier
        // pending request.
        if (!areFragmentsReady) {
            pendingPage = page
            return false
        }

        val fm = supportFragmentManager

        val oldPage = currentPage

        val now = SystemClock.uptimeMillis()

        // ignore page changes that follow too quickly on the previous one, unless forced
        if (page == oldPage || (!forceNextPageChange && now - lastPageChange < 350L)) {
            return false
        }

        currentPage = page
        forceNextPageChange = false
        lastPageChange = now

        // After popBackStack removes the last entry, the requested page equals the new top, so it
        // counts as back navigation and the history is left as it is.
        val isBack = !backstack.isEmpty && backstack.top == page

        if (!isBack) {
            // replace swaps the top entry instead of adding one. For example, history [A, B] shown
            // with replace for C becomes [A, C].
            if (replace && backstack.size > 0) {
                backstack.removeLast()
            }

            if (page != null && addToBackstack) {
                backstack.addEntry(page)
            }
        }

        // After state is saved, a normal commit would throw. Everything is done in one commit that
        // allows state loss, without a transition, and a hidden cached page is shown directly.
        if (fm.isStateSaved) {
            with(fm.beginTransaction()) {
                if (page != null) {
                    if (!page.isAdded) {
                        add(R.id.page_container, page)
                    } else if (page.isDetached) {
                        attach(page)
                    } else if (page.isHidden) {
                        show(page)
                    }
                }

                if (oldPage != null) {
                    if (isBack) {
                        remove(oldPage)
                    } else {
                        hide(oldPage)
                    }
                }

                commitNowAllowingStateLoss()
            }
        } else {
            val transition = if (animated) {
                getPageTransition(oldPage, page, backstack.size, isBack)
            } else {
                null
            }

            changePage(oldPage, page, transition, allowStateLoss = false, isBack = isBack)
        }

        if (page != null) {
            // The activity defaults are reset first, so flags set by the previous page do not
            // carry over to this one.
            setupWindowFlags(window)
            page.setupWindowFlags(window)

            if (page.view != null) {
                page.onShow()
            }

            onPageChanged(page, isBack)
        }

        if (page != null) {
            // Asks for fresh insets so the new page gets content padding through the listener
            // chain set up in onCreate. Older versions pad only for the bottom bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.decorView.requestApplyInsets()
            } else {
                dispatchApplyContentPadding()
            }
        }

        return true
    }

    open fun setupDrawer() {
        drawerToggle = ActionBarDrawerToggle(
                this,
                findViewById<DrawerLayout>(R.id.drawer_layout),
                findViewById<BadgedToolbar>(R.id.toolbar),
                R.string.desc_nav_drawer_open,
                R.string.desc_nav_drawer_close
        )

        drawerToggle.apply {
            setHomeAsUpIndicator(drawerArrowDrawable)
            // The toolbar's navigation click listener only fires while the drawer indicator is
            // disabled, which onPageChanged does whenever a back arrow is shown.
            setToolbarNavigationClickListener {
                onBackPressed()
            }
        }

        findViewById<NavigationView>(R.id.drawer_nav_view).setNavigationItemSelectedListener(this)

        // The header view at index 0 must be a DrawerHeader, or this cast throws.
        drawerNavHeader = findViewById<NavigationView>(R.id.drawer_nav_view).getHeaderView(0) as DrawerHeader

        // Needs the toolbar from setupToolbar and the back stack from onCreate, and it casts the
        // notifications action view to TextView.
        updateDrawerNotificationsBadge()
        updateDrawerLoginBtn()

        // Styles the notifications item's action view as a 24 dp centred badge;
        // updateDrawerNotificationsBadge fills in its text and visibility.
        drawerMenu.findItem(R.id.menu_notifications).apply {
            (actionView as TextView).apply {
                layoutParams = FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER_VERTICAL)
                gravity = Gravity.CENTER
                setBackgroundResource(R.drawable.bg_badge)
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.WHITE)
            }
        }

        findViewById<ImageView>(R.id.drawer_ic_close).setOnClickListener {
            val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START, true)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<NavigationView>(R.id.drawer_nav_view).elevation = 0f
        }

        // The login item is hidden when login is disabled, the terms item is always hidden, and
        // the feedback item follows the current division; onDivisionChanged updates it later.
        if (Config.LOGIN_TYPE == Config.LoginType.NONE) {
            findViewById<NavigationView>(R.id.drawer_nav_view).menu.findItem(R.id.menu_login)?.setVisible(false)
        }

        findViewById<NavigationView>(R.id.drawer_nav_view).menu.findItem(R.id.menu_terms)?.setVisible(false)

        findViewById<NavigationView>(R.id.drawer_nav_view).menu.findItem(R.id.menu_feedback)?.setVisible(Divisions.hasFeedbackPage)
    }

    open fun setupToolbar() {
        setSupportActionBar(findViewById<BadgedToolbar>(R.id.toolbar))

        supportActionBar?.setDisplayShowTitleEnabled(false)

        val drawable = ContextCompat.getDrawable(this, R.drawable.toolbar_image)
        // Bitmap backgrounds are wrapped in BottomFitBitmapDrawable; any other drawable is used as
        // it is.
        if (drawable is BitmapDrawable) {
            findViewById<BadgedToolbar>(R.id.toolbar).background = BottomFitBitmapDrawable(resources, drawable.bitmap)
        } else {
            findViewById<BadgedToolbar>(R.id.toolbar).background = drawable
        }

        findViewById<BadgedToolbar>(R.id.toolbar).badgeDrawable.setBackgroundColor(ContextCompat.getColor(this, R.color.badge_new_color))

        findViewById<FrameLayout>(R.id.page_container).let {
            (it.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.BELOW, R.id.toolbar)
            it.requestLayout()
        }

        // reapply the toolbar hidden state once the toolbar has been laid out for the first time
        findViewById<BadgedToolbar>(R.id.toolbar).addOnLayoutChangeListener(
                object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        // The listener removes itself first, so it runs only on the first layout.
                        findViewById<BadgedToolbar>(R.id.toolbar).removeOnLayoutChangeListener(this)
                        hideToolbar(isToolbarHidden)
                    }
                }
        )
    }

    open fun setupBottomBar() {
        findViewById<BottomBarView>(R.id.bottom_bar).setOnItemClickListener(this)
        findViewById<BottomBarView>(R.id.bottom_bar).addOnLayoutChangeListener(
                object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        // One-shot, like the toolbar listener: it reapplies the hidden state after
                        // the first layout gives the bar its size.
                        findViewById<BottomBarView>(R.id.bottom_bar).removeOnLayoutChangeListener(this)
                        hideBottomBar(isBottomBarHidden)
                    }
                }
        )
    }

    open fun onPageChanged(newPage: BasePage, isBack: Boolean) {
        // A page orientation of 0 means the default orientation is used.
        requestedOrientation = newPage.requestedOrientation.takeIf { it != 0 } ?: DEFAULT_ORIENTATION

        // Rebuilt on every page change so that only the new page's toolbar items stay visible.
        onCreateToolbarMenu()

        hideToolbar(newPage.hideToolbar)
        hideBottomBar(newPage.hideBottomBar)

        updateSelectedPage(newPage)

        // Statistics are only recorded for forward navigation, so returning to a page is not
        // counted again.
        if (!isBack) {
            addPageChangeStat(newPage)
        }

        // The archive item appears only in ProjectActivity and only when the current content has
        // archive entries.
        val shouldShowArchiveOption = this is ProjectActivity && !Divisions.currentContent.getArchive().isEmpty()
        drawerMenu.findItem(R.id.menu_archive)?.setVisible(shouldShowArchiveOption)

        // A back arrow is shown whenever more than one entry is in history; the toolbar badge is
        // then turned off, and it only shows with the drawer icon when the count is not "0".
        val showBackArrow = backstack.size > 1

        drawerToggle.isDrawerIndicatorEnabled = !showBackArrow

        findViewById<BadgedToolbar>(R.id.toolbar).setBadgeEnabled(findViewById<BadgedToolbar>(R.id.toolbar).badgeDrawable.text != "0" && !showBackArrow)

        if (!isToolbarHidden) {
            // Animates the drawer icon: a progress of 1 draws the arrow and 0 draws the menu icon.
            // Skipped while the toolbar is hidden.
            ObjectAnimator.ofFloat(drawerToggle.drawerArrowDrawable, "progress", if (showBackArrow) 1f else 0f).start()
        }
    }

    private fun addPageChangeStat(page: BasePage) {
        // The division falls back to the selected division. When menu_id is 0 but content_id is
        // set, for example 42, the menu id comes from findParentMenuId(42). Nothing is recorded
        // when both ids are 0.
        page.data?.let { data ->
            val division = data.optInt("division", Divisions.selectedDivision)

            var menuId = data.optInt("menu_id")

            val contentId = data.optInt("content_id")

            if (menuId == 0 && contentId != 0) {
                menuId = Divisions.currentContent.findParentMenuId(contentId)
            }

            if (menuId != 0 || contentId != 0) {
                Statistics.addValue("open page",
                        "menu_id" to menuId,
                        "content_id" to contentId,
                        "division_id" to division
                )
            }
        }
    }

    open fun getPageTransition(
            oldPage: BasePage?,
            newPage: BasePage?,
            backstackSize: Int,
            isBack: Boolean
    ) = if (isBack) {
        oldPage?.getPreferredTransition() ?: PageSlideTransition(isBack = true)
    } else {
        newPage?.getPreferredTransition() ?: when {
            backstackSize > 1 -> PageSlideTransition(isBack = false)
            else -> PageFadeTransition()
        }
    }

    /**
     * A page is reused from the cache by item id before a new one is created. A null page still
     * counts as handled. Reselecting the current page calls onReselected instead of navigating.
     */
    override fun onBottomBarItemClick(itemView: View?, itemId: Int): Boolean {
        if (itemView != null) {
            // The page is cached with cacheTop so the next click on the same item finds the same
            // instance.
            val nextPage = backstack.findInstance(itemId) ?: createBottomBarPage(itemView, itemId)

            if (nextPage == null)
                return true

            backstack.cacheInstance(nextPage, cacheTop = true)

            if (nextPage != currentPage) {
                // The history is reset before the switch, and showPage's result is returned, so a
                // throttled click reports false.
                backstack.resetHistory()
                return showPage(nextPage, false, true)
            } else {
                nextPage.onReselected()
            }
        }

        return true
    }

    /**
     * The default creates a DummyPage for every item; subclasses can return null to ignore an
     * item.
     */
    open fun createBottomBarPage(itemView: View, itemId: Int): BasePage? = DummyPage()

    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        val menuId = item.itemId

        // While logged in, the login item opens the logout dialog instead of navigating; false
        // leaves the item unchecked.
        if (menuId == R.id.menu_login && AppData.isLoggedIn) {
            showLogoutDialog()

            return false
        }

        val nextPage = backstack.findInstance(menuId) ?: PageFactory.createDrawerPage(menuId)

        // Moving from one drawer page to another replaces the top history entry instead of
        // stacking, so Back skips past the previous drawer page.
        val isCurrentPageDrawerItem = drawerMenu.findItem(currentPage?.pageId ?: 0) != null

        if (nextPage != null) {
            backstack.cacheInstance(nextPage)

            // Forced so a drawer pick is never dropped by the 350 ms check.
            forceNextPageChange()

            showPage(nextPage, isCurrentPageDrawerItem, true)

            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)

            return true
        }

        // No page exists for this item, so the selection is not handled.
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        toolbarMenu = menu
        menuInflater.inflate(R.menu.toolbar_menu, menu)
        onCreateToolbarMenu()
        return true
    }

    /**
     * Every item is collapsed, hidden and stripped of listeners, including search view listeners,
     * before the current page sets up its own. Items the page does not touch therefore stay
     * hidden.
     */
    protected fun onCreateToolbarMenu() {
        toolbarMenu?.let {

            for (i in 0 until it.size()) {

                val item = it.getItem(i)

                item.collapseActionView()
                item.isVisible = false
                item.setOnActionExpandListener(null)
                item.setOnMenuItemClickListener(null)

                (item.actionView as? SearchView)?.let {
                    removeSearchListeners(it)
                }
            }

            currentPage?.setupToolbarMenu(it)

        }
    }

    fun dispatchApplyContentPadding() {

        // This path runs on versions without the insets listener. It is posted so the bottom bar's
        // height is read after layout, and only the bottom edge is padded.
        if (currentPage?.hasView ?: false) {
            findViewById<RelativeLayout>(R.id.content_root_view).post {
                val contentInsets = Rect()

                if (!isBottomBarHidden) {
                    contentInsets.bottom = findViewById<BottomBarView>(R.id.bottom_bar).height
                }

                currentPage?.applyWindowInsets(contentInsets)
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    fun dispatchApplyContentPadding(insets: WindowInsets) {

        if (currentPage?.hasView ?: false) {
            // The system insets are used, but the bottom edge is replaced by the bar's layout
            // height while the bar is visible. For example, a 48 px inset with a 168 px bar gives
            // bottom 168.
            val contentInsets = insets.systemWindowInsets()
            if (!isBottomBarHidden) {
                contentInsets.bottom = findViewById<BottomBarView>(R.id.bottom_bar).layoutParams.height
            }

            currentPage?.applyWindowInsets(contentInsets)
        }
    }

    open fun setupWindowFlags(window: Window) {

        // On Lollipop and later, content is laid out behind a transparent status bar and a
        // translucent navigation bar, and the insets listeners add the padding back. The whole
        // visibility value is overwritten, so any earlier flags are cleared until the page sets
        // its own.
        var systemUiVisibility = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
        } else {
            systemUiVisibility = systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }

        window.decorView.systemUiVisibility = systemUiVisibility

    }

    open fun hideToolbar(shouldHide: Boolean) {
        isToolbarHidden = shouldHide

        findViewById<BadgedToolbar>(R.id.toolbar).layoutParams.let {
            val params = (it as ViewGroup.MarginLayoutParams)

            // The toolbar is slid off screen by a negative top margin equal to its height, for
            // example -240 for a 240 px toolbar. Layout is only requested when the margin actually
            // changes.
            if (params.topMargin != (if (shouldHide) -params.height else 0)) {
                findViewById<BadgedToolbar>(R.id.toolbar).requestLayout()

                params.topMargin = if (shouldHide) -params.height else 0
            }
        }

        val systemUiVisibility = window.decorView.systemUiVisibility

        // Only applies to a light toolbar when the window is not in fullscreen mode. On M and
        // later, the visible toolbar asks for dark status icons. On Lollipop, a hidden toolbar
        // makes the status bar translucent.
        if (resources.getBoolean(R.bool.light_toolbar) && !systemUiVisibility.contains(View.SYSTEM_UI_FLAG_FULLSCREEN)) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                findViewById<BadgedToolbar>(R.id.toolbar).systemUiVisibility = if (shouldHide)
                    0
                else
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                if (shouldHide)
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                else
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
        }

    }

    open fun hideBottomBar(shouldHide: Boolean) {
        isBottomBarHidden = shouldHide

        findViewById<BottomBarView>(R.id.bottom_bar).layoutParams.let {
            val params = (it as ViewGroup.MarginLayoutParams)

            // Works like hideToolbar, using a negative bottom margin equal to the bar's height.
            if (params.bottomMargin != (if (shouldHide) -params.height else 0)) {
                findViewById<BottomBarView>(R.id.bottom_bar).requestLayout()

                params.bottomMargin = if (shouldHide) -params.height else 0
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            // Defaults and then the page's own flags are applied again each time the window
            // regains focus.
            setupWindowFlags(window)

            currentPage?.setupWindowFlags(window)
        }
    }

    override fun onBackPressed() {
        // Back is handled in order by the open drawer, the current page, the back stack and
        // finally the system default.
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START, true)
            return
        }

        if (currentPage?.onBackPressed() == true) {
            return
        }

        if (popBackStack()) {
            return
        }

        super.onBackPressed()
    }

    open fun popBackStack(): Boolean {
        if (backstack.size > 1) {
            // After removing the last entry, the top is the previous page, so showPage treats this
            // as back navigation.
            backstack.removeLast()

            // Forced, so a quick second Back is not dropped after its entry was popped.
            forceNextPageChange()
            showPage(backstack.top, false, true)

            return true
        } else {
            return false
        }
    }

    fun popBackStackWhile(predicate: (PageEntry) -> Boolean) {
        // At least one entry always remains. showPage is not forced here, so it is subject to the
        // 350 ms check, and it returns false if the top is already the current page.
        val history = backstack.history

        while (history.size > 1 && predicate(history.last())) {
            backstack.removeLast()
        }

        showPage(backstack.top, false, true)
    }

    /*
       lets the next showPage call bypass the minimum delay between page changes
     */
    open fun forceNextPageChange() {
        forceNextPageChange = true
    }

    open fun onLoginChanged(loggedIn: Boolean) {

        updateDrawerLoginBtn()

        drawerNavHeader.updateSubtitle()

    }

    open fun onDivisionChanged(ev: DivisionUpdateEvent?) {
        // Keeps the feedback item in step with the division, as set in setupDrawer.
        drawerMenu.findItem(R.id.menu_feedback).setVisible(Divisions.hasFeedbackPage)
    }

    open fun updateDrawerLoginBtn() {
        val menu = findViewById<NavigationView>(R.id.drawer_nav_view).menu

        val loginItem = menu.findItem(R.id.menu_login)

        val nextTitle: Int
        val nextIconRes: Int

        // The item switches between logout and login title and icon based on the current login
        // state.
        if (AppData.isLoggedIn) {
            nextTitle = R.string.action_logout
            nextIconRes = R.drawable.ic_logout
        } else {
            nextTitle = R.string.action_login
            nextIconRes = R.drawable.ic_login
        }

        loginItem?.setTitle(getString(nextTitle))
        loginItem?.setIcon(nextIconRes)
    }

    private fun updateDrawerNotificationsBadge() {

        val menu = findViewById<NavigationView>(R.id.drawer_nav_view).menu

        val notificationsItem = menu.findItem(R.id.menu_notifications)

        val actionView = notificationsItem.actionView as TextView

        // Counts unread notifications among the visible ones. The drawer badge is hidden at zero,
        // and the toolbar badge only shows with fewer than two history entries, when the drawer
        // icon is visible.
        val notificationCount = Notifications.visibleNotifications.count { it.unread }

        actionView.visibility = if (notificationCount > 0) View.VISIBLE else View.GONE
        actionView.text = notificationCount.toString()
        findViewById<BadgedToolbar>(R.id.toolbar).badgeDrawable.setText(notificationCount.toString())
        findViewById<BadgedToolbar>(R.id.toolbar).setBadgeEnabled(backstack.size < 2 && notificationCount > 0)
        findViewById<BadgedToolbar>(R.id.toolbar).invalidate()
    }

    /**
     * Empty by default. It is called by changePage for each outgoing page before it is hidden or
     * removed.
     */
    open fun onPageRemoved(oldPage: BasePage) {

    }

    fun withPermission(permissions: Array<String>, rationale: String = "", onDenied: (deniedPermissions: List<String>) -> Unit = {}, onGranted: () -> Unit) {
        // onDenied defaults to doing nothing and rationale to an empty string; both are passed
        // straight to the permission helper.
        permissionHelper.request(permissions, rationale, onDenied, onGranted)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (
        !permissionHelper.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        )) {
            // The default handling runs only for results that the permission helper did not
            // handle.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

}
