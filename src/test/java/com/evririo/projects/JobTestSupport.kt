package com.evririo.projects

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import backend.Backend
import com.evririo.projects.page.BasePage
import java.io.File

/** Shared steps of the job tests: the backend stand-in, the app as its host starts it, taps. */
object JobTestSupport {
    val store = File("target/backend/store")

    /** Starts the backend and the launcher, opens division [divisionId] as its list does; returns its ProjectActivity. */
    fun openDivision(divisionId: Int = 12): ProjectActivity {
        Backend.start()
        AppHost.useWifi()
        AppHost.launch(DivisionActivity::class.java)
        AppHost.settle()
        (AppHost.top as? DivisionActivity)?.openDivision(divisionId)
        AppHost.settle()
        // settle() can return before a started download has begun: wait on for it and the update that follows.
        repeat(3) { if (AppHost.top !is ProjectActivity) AppHost.settle() }
        AppHost.settle()
        return AppHost.top as? ProjectActivity ?: throw AssertionError("No division open: ${AppHost.top} ${AppHost.visibleTexts()}")
    }

    fun tap(view: View) {
        view.performClick()
        AppHost.settle()
    }

    fun tap(id: Int) = tap(AppHost.top.findViewById<View?>(id) ?: throw AssertionError("No view ${AppHost.app.resources.getResourceEntryName(id)} on ${AppHost.top} ${AppHost.visibleTexts()}"))

    /** Taps the visible text [text] of the top activity, or the clickable view holding it. */
    fun tapText(text: String) {
        var view: View = find(AppHost.top.window.decorView) { it is TextView && it.isShown && it.text.toString() == text }
                ?: throw AssertionError("No text '$text' in ${AppHost.visibleTexts()}")
        while (!view.isClickable && view.parent is View) view = view.parent as View
        tap(view)
    }

    fun find(view: View, match: (View) -> Boolean): View? = when {
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), match) }.firstOrNull()
        else -> null
    }

    /** The page the top activity shows. */
    val page: BasePage
        get() = (AppHost.top as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<BasePage>().last { it.isVisible }
}
