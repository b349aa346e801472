/*
 * Keeps the page history as entries that hold either a live page or just the class name and
 * arguments to rebuild it, plus a cache of instances outside the history. Every change ends by
 * removing hidden page fragments that neither still references. The history, but not the cache,
 * round-trips through a Bundle.
 */
package com.evririo.projects.util

import android.content.ComponentCallbacks2
import android.os.Bundle
import com.evririo.projects.BaseActivity
import com.evririo.projects.page.BasePage

/**
 * History of pages and a cache of page instances. Only class names and arguments are saved; pages
 * that were dropped are re-created when they come on top again.
 */
class BackStackManager(private val activity: BaseActivity) {

    private val entries = ArrayList<PageEntry>()

    /** Cached instances; true marks a tab page that survives [resetHistory]. */
    private val cache = LinkedHashMap<BasePage, Boolean>()

    /** A live view of the entries. */
    val history: List<PageEntry> get() = entries

    val size get() = entries.size

    val isEmpty get() = entries.isEmpty()

    val top: BasePage? get() = entries.lastOrNull()?.let { pageOf(it) }

    fun peek() = top

    fun addEntry(page: BasePage) {
        entries.add(PageEntry(page))
        removeUnusedPages()
    }

    fun removeLast() {
        // Must not be called on an empty history, because removeAt throws there.
        entries.removeAt(entries.size - 1)
        removeUnusedPages()
    }

    fun removeAll(predicate: (BasePage) -> Boolean) {
        // The predicate needs a page, so entries that lost theirs are re-created just to be
        // tested.
        entries.removeAll { predicate(pageOf(it)) }
        removeUnusedPages()
    }

    fun resetHistory() {
        entries.clear()
        cache.values.removeAll { !it }
        removeUnusedPages()
    }

    fun findInstance(id: Int): BasePage? = cache.keys.firstOrNull { it.pageId == id }

    fun cacheInstance(page: BasePage, cacheTop: Boolean = false) {
        // A tab mark is never lost: cacheInstance(p) after cacheInstance(p, true) gives false ||
        // true = true.
        cache[page] = cacheTop || cache[page] == true
    }

    fun clearCache() {
        cache.clear()
        removeUnusedPages()
    }

    fun onTrimMemory(level: Int) {
        if (level < ComponentCallbacks2.TRIM_MEMORY_MODERATE) return
        cache.values.removeAll { !it }
        // Every entry below the top drops a page that is not cached, so that page's fragment can
        // be removed and re-created later.
        entries.dropLast(1).forEach { e -> if (cache.keys.none { it === e.page }) e.page = null }
        removeUnusedPages()
    }

    fun restore(savedInstanceState: Bundle?) {
        val classNames = savedInstanceState?.getStringArrayList("backstack_classes") ?: return
        val arguments = savedInstanceState.getParcelableArrayList<Bundle>("backstack_arguments")
        entries.clear()
        classNames.forEachIndexed { i, name -> entries.add(PageEntry(name, arguments?.getOrNull(i))) }
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putStringArrayList("backstack_classes", ArrayList(entries.map { it.className }))
        // Null arguments are saved as an empty Bundle, so both lists keep the same length and
        // index i still pairs a class with its arguments on restore.
        outState.putParcelableArrayList("backstack_arguments", ArrayList(entries.map { it.arguments ?: Bundle() }))
    }

    private fun pageOf(entry: PageEntry): BasePage = entry.page ?: (activity.supportFragmentManager.fragmentFactory
        .instantiate(activity.classLoader, entry.className) as BasePage).also {
        it.arguments = entry.arguments
        entry.page = it
    }

    /** Removes hidden pages that are neither in the history nor cached. */
    private fun removeUnusedPages() {
        val fm = activity.supportFragmentManager
        val unused = fm.fragments.filter { it is BasePage && it.isHidden && it !in cache && entries.none { e -> e.page === it } }
        // Only hidden fragments are removed, and the commit runs at once, even after state has
        // been saved.
        if (unused.isNotEmpty()) fm.beginTransaction().apply { unused.forEach { remove(it) } }.commitNowAllowingStateLoss()
    }
}
