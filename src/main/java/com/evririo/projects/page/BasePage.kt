/*
 * Base fragment for app pages. It finds its JSON content lazily from the "content_id" argument
 * through the current division content, and keeps toolbar and bottom-bar hiding and orientation
 * across saved state. It offers empty hooks for subclasses to override. setupRefreshLayout links
 * pull-to-refresh to a content download or a metadata reload, and stops the spinner on the
 * matching completion event. Page and menu ids fall back through arguments, content fields and the
 * content tree.
 */
package com.evririo.projects.page

import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.Window
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.transition.Transition
import com.evririo.kutils.extention.set
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getInt
import com.evririo.projects.BaseActivity
import com.evririo.projects.ProjectActivity
import com.evririo.projects.data.Divisions
import mobile.nl.appstudio.bamsafety.R

abstract class BasePage : Fragment() {
    val handler = Handler()

    /**
     * Resolved on the first read and cached; a null result is not cached, so resolveData runs
     * again on each read until it finds content.
     */
    var data: KJsonObject? = null
        protected set
        get() {
            if (field == null) field = resolveData()
            return field
        }

    open val pageId: Int
        get() = findContentId()

    val baseActivity: BaseActivity?
        get() = context as? BaseActivity

    open var hideToolbar = false

    open var hideBottomBar = false

    open var requestedOrientation = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved values win only when state exists; a missing key keeps the current value.
        if (savedInstanceState != null) {
            hideToolbar = savedInstanceState.getBoolean("hideToolbar", this.hideToolbar)
            hideBottomBar = savedInstanceState.getBoolean("hideBottomBar", this.hideBottomBar)
            requestedOrientation = savedInstanceState.getInt("orientation", this.requestedOrientation)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState["hideToolbar"] = hideToolbar
        outState["hideBottomBar"] = hideBottomBar
        outState["orientation"] = requestedOrientation
    }

    protected open fun resolveData(): KJsonObject? {
        // A missing argument or key gives 0, which means the page has no content.
        val id = arguments?.getInt("content_id") ?: 0
        if (id != 0) return Divisions.currentContent.findById(id)
        else return null
    }

    open fun onShow() {}

    open fun onHide() {}

    open fun onReselected() {}

    open fun onBackPressed(): Boolean {
        // By default, do nothing
        return false
    }

    open fun setupToolbarMenu(menu: Menu) {}

    open fun setupRefreshLayout(refreshLayout: SwipeRefreshLayout) {
        // Decided once at setup: the host must be a ProjectActivity and a division must be
        // selected.
        val hasMenu = context is ProjectActivity && Divisions.selectedDivision > 0
        refreshLayout.setColorSchemeResources(R.color.refresh_spinner_1, R.color.refresh_spinner_2)
        refreshLayout.setOnRefreshListener {
            if(hasMenu) {
                Divisions.startContentDownload(requireContext(), Divisions.selectedDivision, Divisions.selectedLanguage)
            } else {
                Divisions.updateMetaAsync()
            }
        }
        if(hasMenu) {
            // Shows a refresh already running when the view is created again.
            refreshLayout.isRefreshing = Divisions.isDownloading
            // Tied to viewLifecycleOwner so the listener goes away with the view; this needs a
            // view to exist when called.
            Divisions.downloadCompleteEvent.addListener(viewLifecycleOwner) { refreshLayout.isRefreshing = false }
        } else {
            refreshLayout.isRefreshing = Divisions.isReloading
            Divisions.divisionUpdateEvent.addListener(viewLifecycleOwner) { refreshLayout.isRefreshing = false }
        }
    }

    open fun getPreferredTransition(): Transition? {
        return null
    }

    open fun applyWindowInsets(insets: Rect) {}

    open fun setupWindowFlags(window: Window) {}

    open fun findContentId(): Int {
        // "menu_id" wins over "content_id"; 0 when neither gives a value.
        return data.getInt("menu_id") ?: data.getInt("content_id") ?: 0
    }

    open fun findMenuId(): Int {
        // A nonzero "menu_id" argument comes first, then a nonzero parent menu of pageId, then
        // pageId; e.g. argument 0, parent 0, pageId 12 gives 12.
        return arguments?.getInt("menu_id")?.takeUnless { it == 0 }
            ?: Divisions.currentContent.findParentMenuId(pageId).takeUnless { it == 0 }
            ?: pageId
    }

    /**
     * Unlike baseActivity, which gives null, this throws IllegalStateException; requireContext
     * also throws when the fragment is detached.
     */
    fun requireBaseActivity(): BaseActivity {
        if (requireContext() is BaseActivity) {
            return requireContext() as BaseActivity
        } else {
            throw IllegalStateException("Context ${requireContext()} is not a BaseActivity")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}

val BasePage.hasView: Boolean
    get() = view != null
