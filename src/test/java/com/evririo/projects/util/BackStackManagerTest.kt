/*
 * Tests BackStackManager: history entries, the instance cache that maps menu ids to pages, removal
 * of hidden fragments from the FragmentManager, memory trimming that drops page instances, and
 * rebuilding pages from class name and arguments after a trim or a state restore. JUnit builds a
 * new test instance per method, so each test starts with a fresh activity, manager and pages.
 */
package com.evririo.projects.util

import android.content.ComponentCallbacks2
import android.os.Bundle
import com.evririo.projects.DivisionActivity
import com.evririo.projects.page.DummyPage
import com.evririo.projects.page.favourites.FavouritesPage
import com.evririo.projects.page.settings.SettingsPage
import mobile.nl.appstudio.bamsafety.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackStackManagerTest {
    private val activity = Robolectric.buildActivity(DivisionActivity::class.java).create(Bundle()).get()
    private val backstack = BackStackManager(activity)
    private val tab = SettingsPage()
    private val drawer = FavouritesPage()
    /**
     * content_id 5 lets the test check that a recreated page gets the same arguments back.
     */
    private val content = DummyPage().apply { arguments = Bundle().apply { putInt("content_id", 5) } }

    @Test
    fun historyAndCacheKeepTabPagesAcrossReset() {
        backstack.addEntry(tab)
        backstack.addEntry(drawer)
        backstack.addEntry(content)
        // Removal by predicate keeps the order of the other entries, and removeLast leaves the
        // settings tab on top.
        backstack.removeAll { it is FavouritesPage }
        assertEquals(listOf(tab, content), backstack.history.map { it.page })
        backstack.removeLast()
        assertSame(tab, backstack.top)

        backstack.cacheInstance(tab, cacheTop = true)
        backstack.cacheInstance(tab)
        backstack.cacheInstance(drawer)
        // findInstance looks up a cached page by its menu id.
        assertSame(drawer, backstack.findInstance(R.id.menu_favourites))
        // Resetting empties the history. The settings tab stays cached, but the favourites page
        // does not.
        backstack.resetHistory()
        assertTrue(backstack.isEmpty)
        assertSame(tab, backstack.findInstance(R.id.menu_settings))
        assertNull(backstack.findInstance(R.id.menu_favourites))
    }

    @Test
    fun hiddenPagesOutsideHistoryAndCacheLeaveTheFragmentManager() {
        val fm = activity.supportFragmentManager
        val loose = DummyPage()
        // Three pages are added hidden: the tab is then cached, the drawer is put in history, and
        // the loose page is in neither.
        fm.beginTransaction().add(tab, "tab").hide(tab).add(drawer, "drawer").hide(drawer).add(loose, "loose").hide(loose).commitNow()
        backstack.cacheInstance(tab)
        backstack.addEntry(drawer)
        // The loose page has already left the FragmentManager by this point. After clearCache, the
        // cached tab leaves too, and only the history page remains.
        assertEquals(listOf(tab, drawer), fm.fragments)
        backstack.clearCache()
        assertEquals(listOf(drawer), fm.fragments)
    }

    @Test
    fun trimMemoryAndRestoreRecreatePagesFromClassAndArguments() {
        backstack.addEntry(tab)
        backstack.addEntry(content)
        backstack.addEntry(drawer)
        backstack.cacheInstance(tab, cacheTop = true)
        // A background trim keeps every page. A moderate trim drops only the middle entry's page,
        // leaving the cached tab and the top page.
        backstack.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)
        assertSame(content, backstack.history[1].page)
        backstack.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE)
        assertEquals(listOf(tab, null, drawer), backstack.history.map { it.page })
        // After the top is removed, the entry whose page was dropped is rebuilt. The new instance
        // of the same class has content_id 5 again.
        backstack.removeLast()
        val recreated = backstack.top
        assertTrue(recreated is DummyPage && recreated !== content)
        assertEquals(5, recreated!!.arguments!!.getInt("content_id"))

        // The saved state holds each entry's class name. A new manager restored from it builds new
        // instances with the same arguments.
        val state = Bundle().also { backstack.onSaveInstanceState(it) }
        val restored = BackStackManager(activity).apply { restore(state) }
        assertEquals(listOf(SettingsPage::class.java.name, DummyPage::class.java.name), restored.history.map { it.className })
        assertNotSame(recreated, restored.top)
        assertEquals(5, restored.top!!.arguments!!.getInt("content_id"))
        // Restoring with null leaves the two existing entries as they are.
        restored.restore(null)
        assertEquals(2, restored.size)
    }
}
