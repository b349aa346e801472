/*
 * Shows the current division's non-archived entries as a categorised vertical list, with a spinner
 * at the top that follows and jumps between the categories. The list and the spinner keep each
 * other in step. Scrolling the list selects the category now at the top in the spinner. Picking a
 * category in the spinner scrolls the list to that category's header. A bottom inset decoration
 * adds space after the last category so that it can still be scrolled up to the top.
 */
package com.evririo.projects.page.imagegrid

import android.graphics.Rect
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.Spinner

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.evririo.kutils.extention.colorize
import com.evririo.kutils.extention.createArguments
import com.evririo.kutils.extention.dp
import com.evririo.kutils.extention.getScreenSize
import com.evririo.kutils.extention.put
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString
import com.evririo.projects.BaseActivity
import mobile.nl.appstudio.bamsafety.R
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.news.CategorySpacingDecoration
import com.evririo.projects.page.news.InsetDecoration
import com.evririo.projects.page.news.setPopupHorizontalPadding
import com.evririo.projects.view.ReselectSpinner
import com.google.android.material.appbar.AppBarLayout

class ImageGridPage : BasePage() {
    override val pageId: Int = R.id.menu_safie_grid

    private lateinit var adapter: ImageGridPageAdapter

    /**
     * This one instance is added to the recycler in setupRecycler and then changed in place by
     * updateRecyclerInset, which sets insetBottom.
     */
    private val recyclerInset = InsetDecoration()
    /**
     * Kept in a field so that updateVisibleCategory can detach it while it sets the selection in
     * code, then attach it again.
     */
    private lateinit var spinnerListener: AdapterView.OnItemSelectedListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.page_imagegrid, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = ImageGridPageAdapter()
        requireView().findViewById<RecyclerView>(R.id.imagegrid_recycler).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.imagegrid_recycler).layoutManager = LinearLayoutManager(context)

        // Open the detail page when an item is clicked
        adapter.onItemClickListener = { _, json ->
            val detailPage = SafieDetailPage()
            detailPage.createArguments().putInt("content_id", json.optInt("id"))

            baseActivity?.showPage(detailPage)
        }

        // Open the list page of the category when read more is clicked
        adapter.onReadMoreClickListener = { category ->
            val listPage = ImageGridListPage()
            val bundle = listPage.createArguments()
            bundle.put("content_id", arguments?.getInt("content_id") ?: 0)
            bundle.put("category_id", category.id)

            baseActivity?.showPage(listPage)
        }

        // Order matters here. The spinner's listener exists before updateData gives the spinner
        // its adapter. If the inset calculation is deferred to the first layout, it reads the data
        // that updateData has set by then.
        setupRecycler()
        setupCategorySpinner()
        updateData()
    }

    private fun setupRecycler() {
        // Setup the category decoration, then the inset decoration
        requireView().findViewById<RecyclerView>(R.id.imagegrid_recycler).addItemDecoration(CategorySpacingDecoration(ImageGridHeaderViewHolder::class.java))
        requireView().findViewById<RecyclerView>(R.id.imagegrid_recycler).addItemDecoration(recyclerInset)

        // Update the recycler inset (minimum height) on layout
        requireView().findViewById<RecyclerView>(R.id.imagegrid_recycler).let {
            // Item and container heights are only known after layout. So the inset is computed now
            // if the recycler is already laid out, and otherwise on the first global layout.
            when {
                ViewCompat.isLaidOut(it) -> updateRecyclerInset()
                else -> it.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Removing the listener makes the inset run once. Later layouts do not
                        // recompute it.
                        it.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        updateRecyclerInset()
                    }
                })
            }
        }

        // Update the spinner
        requireView().findViewById<RecyclerView>(R.id.imagegrid_recycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Every scroll event, however small, checks again which category is at the top.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                updateVisibleCategory()
            }
        })
    }

    private fun setupCategorySpinner() {
        // Create the spinner listener
        spinnerListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                updateVisibleCategory()
                // Spinner items are the keys of adapter.categories, as set in updateData, so each
                // selected item can be cast to a category.
                scrollToHeader(parent.adapter.getItem(position) as ImageEntry.Category)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        requireView().findViewById<ReselectSpinner>(R.id.imagegrid_selector).onItemSelectedListener = spinnerListener
        requireView().findViewById<ReselectSpinner>(R.id.imagegrid_selector).background = null
        // The overlay's own background is replaced by a copy tinted with the accent colour.
        requireView().findViewById<View>(R.id.imagegrid_selector_overlay).background = requireView().findViewById<View>(R.id.imagegrid_selector_overlay).background.colorize(ContextCompat.getColor(requireContext(), R.color.colorAccent))

        // Inset the spinner popup on API 21+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requireView().findViewById<ReselectSpinner>(R.id.imagegrid_selector).setPopupHorizontalPadding(8.dp)
        }
    }

    private fun updateData() {
        adapter.setData(getActiveData())

        // The spinner's positions follow the key order of adapter.categories.
        // updateVisibleCategory relies on this same order when it looks up a position with
        // indexOf.
        val categories = adapter.categories.keys.toList()
        requireView().findViewById<ReselectSpinner>(R.id.imagegrid_selector).adapter = CategorySpinnerAdapter(categories)
        // With no categories, the selector's height is set to 0 and it is also hidden, so it takes
        // up no space.
        requireView().findViewById<FrameLayout>(R.id.imagegrid_selector_layout).layoutParams.height = when {
            adapter.hasCategories() -> resources.getDimensionPixelSize(R.dimen.imagegrid_selector_height)
            else -> 0
        }
        requireView().findViewById<FrameLayout>(R.id.imagegrid_selector_layout).visibility = when {
            adapter.hasCategories() -> View.VISIBLE
            else -> View.GONE
        }
    }

    /**
     * The inset is the container height minus the estimated height of everything from the last
     * category header to the end of the list. For example, on a 1080 px wide screen, with a 48 px
     * header, two image rows at 360 px each and a 40 px read more, the estimate is 808. A 1700 px
     * inner height then gives insetBottom 892. When the estimate is taller than the container, the
     * result is negative and is clamped to 0.
     */
    private fun updateRecyclerInset() {
        // Calculate required bottom offset for the last category (minimal height of the header)
        when {
            adapter.hasCategories() -> {
                val width = context!!.getScreenSize().x
                val categoryHeight = resources.getDimensionPixelSize(R.dimen.imagegrid_category_header_height)
                // Each image row is counted as one third of the screen width.
                val maxImageHeight = (width) / 3
                val readMoreHeight = resources.getDimensionPixelSize(R.dimen.imagegrid_read_more_height)

                // Find the last category position
                val flatData = adapter.flatData
                val lastCategoryPosition = flatData.indexOfLast { it is ImageEntry.Category }
                // If the only category is at position 0, or no category is found, insetBottom
                // keeps its previous value.
                if (lastCategoryPosition > 0) {
                    var inset = flatData
                            .subList(lastCategoryPosition, flatData.size)
                            .fold(0) { acc: Int, entry: ImageEntry ->
                                acc + when (entry) {
                                    is ImageEntry.Category -> categoryHeight
                                    is ImageEntry.ImageListRow -> maxImageHeight
                                    is ImageEntry.ReadMore -> readMoreHeight
                                }
                            }

                    // The usable height is the coordinator's height, less the recycler's top and
                    // bottom padding.
                    val currentHeight = requireView().findViewById<CoordinatorLayout>(R.id.imagegrid_coordinator).height - requireView().findViewById<RecyclerView>(R.id.imagegrid_recycler).paddingTop - requireView().findViewById<RecyclerView>(R.id.imagegrid_recycler).paddingBottom
                    inset = currentHeight - inset
                    recyclerInset.insetBottom = Math.max(0, inset)
                }
            }
            else -> {
                recyclerInset.insetBottom = 0
            }
        }

        // Without this call, the new insetBottom would not be applied to the item offsets that are
        // already laid out.
        requireView().findViewById<RecyclerView>(R.id.imagegrid_recycler).invalidateItemDecorations()
    }

    override fun applyWindowInsets(insets: Rect) {
        // Windows insets on the recycler for padding
        requireView().findViewById<RecyclerView>(R.id.imagegrid_recycler).setPadding(insets.left, 0, insets.right, insets.bottom)
        // Clipping to padding is turned on only when at least one inset is non-zero.
        requireView().findViewById<RecyclerView>(R.id.imagegrid_recycler).clipToPadding = insets != Rect()

        // Top window inset on the page layout
        view?.setPadding(0, insets.top, 0, 0)
    }

    override fun setupToolbarMenu(menu: Menu) {
        menu.findItem(R.id.menu_search)?.run {
            // The search item is shown and given a click handler only while its action view is not
            // expanded. The search page receives this page's arguments.
            if (!isActionViewExpanded) {
                isVisible = true
                setOnMenuItemClickListener {
                    val page = ImageGridSearchPage()
                    page.arguments = this@ImageGridPage.arguments
                    baseActivity?.showPage(page)
                    true
                }
            }
        }
    }

    private fun getActiveData(): List<KJsonObject> {
        // Entries whose "archive" field equals "Yes" are left out.
        return Divisions.currentContent.safieData.objects().filter { it.optString("archive") != "Yes" }
    }

    private fun scrollToHeader(header: ImageEntry.Category) {
        val position = adapter.getAdapterPosition(header)
        when {
            // A position of zero or less scrolls to the very top and expands the app bar again.
            position <= 0 -> {
                requireView().findViewById<RecyclerView>(R.id.imagegrid_recycler).smoothScrollToPosition(0)
                requireView().findViewById<AppBarLayout>(R.id.imagegrid_appbar_layout).setExpanded(true)
            }
            else -> {
                val scroller = object : LinearSmoothScroller(context) {
                    override fun calculateDyToMakeVisible(view: View, snapPreference: Int): Int {
                        // Moving the target up by its bottom puts its bottom edge exactly at the
                        // recycler's top. This suits updateVisibleCategory. For a header at
                        // position 50, the first child is either the header itself, with bottom 0,
                        // or row 51, with bottom greater than 0. Both cases resolve to position
                        // 50.
                        return -view.bottom
                    }

                    override fun getVerticalSnapPreference(): Int {
                        return SNAP_TO_START
                    }
                }

                scroller.targetPosition = position
                requireView().findViewById<RecyclerView>(R.id.imagegrid_recycler).layoutManager?.startSmoothScroll(scroller)
                // The app bar collapses without animation, so its height does not change while the
                // list is scrolling.
                requireView().findViewById<AppBarLayout>(R.id.imagegrid_appbar_layout).setExpanded(false, false)
            }
        }
    }

    private fun updateVisibleCategory() {
        // Find the highest (most aligned to top, including offset) view
        val firstVisibleChild = requireView().findViewById<RecyclerView>(R.id.imagegrid_recycler).getChildAt(0)
        val firstVisibleAdapterPosition = requireView().findViewById<RecyclerView>(R.id.imagegrid_recycler).getChildAdapterPosition(firstVisibleChild)
        // If the first child still shows part of itself (its bottom is greater than 0), the
        // previous position is used instead. The result is clamped to 0 at the top of the list.
        val position = Math.max(0, if (firstVisibleChild?.bottom ?: -1 > 0) firstVisibleAdapterPosition - 1 else firstVisibleAdapterPosition)

        // Find the category for this position
        val category = adapter.findCategory(position)

        val pos = adapter.categories.keys.indexOf(category)
        // Only a valid category that differs from the current selection changes the spinner.
        if (pos > -1 && pos != requireView().findViewById<ReselectSpinner>(R.id.imagegrid_selector).selectedItemPosition) {
            // The listener is detached first, so that this selection made in code does not start
            // scrollToHeader.
            requireView().findViewById<ReselectSpinner>(R.id.imagegrid_selector).onItemSelectedListener = null
            requireView().findViewById<ReselectSpinner>(R.id.imagegrid_selector).setSelection(pos)
            // The listener is attached again in a post, after the selection event has been
            // delivered. It goes through view?, so nothing happens if the page's view has already
            // been destroyed.
            requireView().findViewById<ReselectSpinner>(R.id.imagegrid_selector).post { view?.findViewById<ReselectSpinner>(R.id.imagegrid_selector)?.onItemSelectedListener = spinnerListener }
        }
    }

    override fun onReselected() {
        // Reselecting the page scrolls back to the top and expands the app bar.
        requireView().findViewById<RecyclerView>(R.id.imagegrid_recycler).smoothScrollToPosition(0)
        requireView().findViewById<AppBarLayout>(R.id.imagegrid_appbar_layout).setExpanded(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
