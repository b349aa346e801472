/*
 * Shows a news feed in a RecyclerView, built from the page's non-archived data entries and grouped
 * by category, beneath a collapsing app bar that holds an image carousel and a category spinner.
 * onViewCreated creates the adapter, adds the list decorations and wires the carousel, spinner and
 * refresh layout, and only then calls updateData to fill the adapter and the spinner. The spinner
 * and the list follow each other in both directions. Scrolling moves the spinner selection through
 * updateVisibleCategory, and picking a category scrolls to its header. updateRecyclerInset pads
 * the bottom of the list so that the last category can reach the top. Carousel auto paging runs
 * between onShow and onHide.
 */
package com.evririo.projects.page.news

import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.evririo.kutils.extention.createArguments
import com.evririo.kutils.extention.doOnLayout
import com.evririo.kutils.extention.dp
import com.evririo.kutils.extention.put
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getArray
import com.evririo.kutils.json.getString
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optString
import com.evririo.kutils.view.pager.PageIndicator
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.PageFactory
import com.evririo.projects.page.gallery.GalleryPage
import com.evririo.projects.view.CarouselPager
import com.evririo.projects.view.ReselectSpinner
import com.evririo.projects.view.bottombar.BottomBarView
import com.evririo.projects.view.gallery.GalleryItem
import com.google.android.material.appbar.AppBarLayout
import kotlin.math.max
import mobile.nl.appstudio.bamsafety.R

/**
 * Every view is looked up again from the inflated page_news layout on each use, so each helper
 * needs requireView to succeed and may only run between onViewCreated and onDestroyView.
 */
class NewsPage : BasePage() {

    /**
     * Kept as a field so that updateVisibleCategory can detach this exact instance and later
     * restore it.
     */
    private lateinit var spinnerListener: AdapterView.OnItemSelectedListener
    private lateinit var adapter: NewsPageAdapter
    /**
     * Assigned in setupHeaderCarousel, and onShow reads it, so onShow must not run before
     * onViewCreated.
     */
    private lateinit var headerAdapter: CarouselAdapter

    /**
     * A single instance that is registered as a decoration once and then changed by
     * updateRecyclerInset; the change shows only after invalidateItemDecorations.
     */
    private val recyclerInset = InsetDecoration()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.page_news, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = NewsPageAdapter()
        requireView().findViewById<RecyclerView>(R.id.news_recycler).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.news_recycler).layoutManager = LinearLayoutManager(context)

        // PageFactory may return null for an entry, and then the click opens nothing.
        adapter.setOnItemClickListener { _, json ->
            PageFactory.createContentPage(requireContext(), json)?.let { baseActivity?.showPage(it) }
        }

        // Passes the content_id from this page's arguments (0 when absent) and the chosen
        // category's id into the new page's arguments.
        adapter.setOnReadMoreClickListener { category ->
            val newPage = NewsListPage()
            val args = newPage.createArguments()
            args.put("content_id", arguments?.getInt("content_id") ?: 0)
            args.put("category_id", category.id)
            baseActivity?.showPage(newPage)
        }

        // Runs before updateData, because updateData assigns the spinner adapter and the spinner
        // listener must already be in place.
        setupRecycler()
        setupHeaderCarousel()
        setupCategorySpinner()
        setupRefreshLayout(requireView().findViewById(R.id.news_refresh))

        updateData()
    }

    override fun onShow() {
        super.onShow()
        // Auto paging starts only when the carousel has more than one real image, since a single
        // image has nothing to page to.
        if (headerAdapter.realItemCount > 1) requireView().findViewById<CarouselPager>(R.id.news_header_pager).startAutoPaging(5000)
        setupNotificationBanner()
    }

    override fun onHide() {
        super.onHide()
        requireView().findViewById<CarouselPager>(R.id.news_header_pager).stopAutoPaging()
    }

    private fun setupRecycler() {
        // Header decoration, for adding extra space at top of recycler
        requireView().findViewById<RecyclerView>(R.id.news_recycler).addItemDecoration(CategorySpacingDecoration(NewsHeaderViewHolder::class.java))

        // Inset decoration, for adding extra space at bottom of recycler
        requireView().findViewById<RecyclerView>(R.id.news_recycler).addItemDecoration(recyclerInset)

        // Sticky header decoration
        requireView().findViewById<RecyclerView>(R.id.news_recycler).addItemDecoration(StickyItemDecoration(requireContext()))

        // Separator decoration
        requireView().findViewById<RecyclerView>(R.id.news_recycler).addItemDecoration(NewsDividerDecoration(ContextCompat.getColor(requireContext(), R.color.content_divider), dp(2f)))

        // The inset depends on the coordinator's measured height, so it is computed once layout
        // has happened.
        requireView().findViewById<RecyclerView>(R.id.news_recycler).doOnLayout { updateRecyclerInset() }

        requireView().findViewById<RecyclerView>(R.id.news_recycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Every scroll step re-evaluates which category is at the top, so the spinner
                // tracks the list.
                updateVisibleCategory()
            }
        })
    }

    private fun setupHeaderCarousel() {
        // Setup carousel pager
        headerAdapter = CarouselAdapter(Divisions.currentContent.backgrounds.objects().map { GalleryItem(it.optString("file"), it.getString("name")) })
        requireView().findViewById<CarouselPager>(R.id.news_header_pager).adapter = headerAdapter
        // Position values on the pager are adapter positions; getRealPosition maps them back to
        // indexes in the backgrounds list.
        requireView().findViewById<ViewPager>(R.id.news_header_pager).currentItem = headerAdapter.startPosition
        // Keeps two pages on each side of the current one alive, so neighbouring images are ready
        // while swiping.
        requireView().findViewById<ViewPager>(R.id.news_header_pager).offscreenPageLimit = 2
        requireView().findViewById<PageIndicator>(R.id.news_header_pager_indicator).attachToViewPager(requireView().findViewById<CarouselPager>(R.id.news_header_pager))

        requireView().findViewById<CarouselPager>(R.id.news_header_pager).setOnTouchListener(object : View.OnTouchListener {

            val detector = GestureDetector(requireView().findViewById<CarouselPager>(R.id.news_header_pager).context, object : GestureDetector.SimpleOnGestureListener() {
                // For example, a tap while real position 2 is shown opens the gallery with
                // startIndex 2 and the whole backgrounds array as a JSON string. A tap on real
                // position 0 switches the bottom bar to the toolbox instead.
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    // The first image opens the toolbox, the others open the gallery
                    if (headerAdapter.getRealPosition(requireView().findViewById<ViewPager>(R.id.news_header_pager).currentItem) == 0) baseActivity?.findViewById<BottomBarView>(R.id.bottom_bar)?.selectItem(R.id.menu_toolbox)
                    else {
                        val newPage = GalleryPage()
                        newPage.createArguments().apply {
                            putString("images", Divisions.currentContent.backgrounds.toString())
                            putInt("startIndex", headerAdapter.getRealPosition(requireView().findViewById<ViewPager>(R.id.news_header_pager).currentItem))
                        }
                        baseActivity?.showPage(newPage)
                    }
                    // Consuming the tap keeps the pager from handling it as well.
                    return true
                }
            })

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Events that the detector does not consume go to the pager's own onTouchEvent, so
                // swiping still works.
                if (detector.onTouchEvent(event)) return true
                else return v.onTouchEvent(event)
            }
        })
    }

    private fun setupCategorySpinner() {
        spinnerListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) { }
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Syncing first and then scrolling also makes a reselection of the same entry, via
                // ReselectSpinner, scroll back to that header.
                updateVisibleCategory()
                scrollToHeader(parent.adapter.getItem(position) as NewsEntry.Category)
            }
        }
        requireView().findViewById<ReselectSpinner>(R.id.news_selector).apply {
            onItemSelectedListener = spinnerListener
            background = null
            // The popup padding setter is called only on Lollipop and newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setPopupHorizontalPadding(dp(8), dp(8))
        }
    }

    private fun setupNotificationBanner() {
        val notificationSwitch = requireView().findViewById<SwitchCompat>(R.id.news_notification_toggle)
        notificationSwitch.visibility = View.GONE
    }

    override fun setupRefreshLayout(view: SwipeRefreshLayout) {
        super.setupRefreshLayout(view)

        // Both locals are captured and shared by the three listeners below, and they decide
        // together whether a swipe may start a refresh.
        var headerPartiallyHidden = false
        var pagerScrollState = ViewPager.SCROLL_STATE_IDLE

        // Refresh cannot trigger during swipe interactions of the header pager
        requireView().findViewById<SwipeRefreshLayout>(R.id.news_refresh).setOnChildScrollUpCallback { _, _ ->
            headerPartiallyHidden || pagerScrollState != ViewPager.SCROLL_STATE_IDLE
        }

        // Refresh can only trigger when the header is fully expanded
        requireView().findViewById<AppBarLayout>(R.id.news_appbar_layout).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            headerPartiallyHidden = verticalOffset != 0
        })

        requireView().findViewById<CarouselPager>(R.id.news_header_pager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                pagerScrollState = state
            }
        })
    }

    private fun updateData() {
        adapter.setData(getNonArchivedData())

        // Update the category selector
        val categories = adapter.categories.keys.toList()
        val categoryAdapter = CategorySpinnerAdapter(categories)
        requireView().findViewById<ReselectSpinner>(R.id.news_selector).adapter = categoryAdapter

        // Collapse the selector layout when there are no categories
        requireView().findViewById<FrameLayout>(R.id.news_selector_layout).layoutParams.height = if (adapter.hasCategories()) resources.getDimensionPixelSize(R.dimen.news_selector_height) else 0

        // Hide or show category selector
        requireView().findViewById<FrameLayout>(R.id.news_selector_layout).visibility = if (adapter.hasCategories().not()) View.GONE else View.VISIBLE
    }

    /**
     * Example: the last header is at index 10 and is followed by three items and a read-more. With
     * header 40, item 80 and read-more 48 px, the required height is 40+240+48=328. An available
     * height of 1000 gives an inset of 672, and any required height over 1000 gives 0.
     */
    internal fun updateRecyclerInset() {
        if (adapter.hasCategories()) {
            val itemHeight = resources.getDimensionPixelSize(R.dimen.news_item_height)
            val headerHeight = resources.getDimensionPixelSize(R.dimen.news_category_header_height)
            val readmoreHeight = resources.getDimensionPixelSize(R.dimen.news_read_more_height)

            // Determine the position of the last category header
            val dataList = adapter.flatData
            val lastCategoryIndex = dataList.indexOfLast { it is NewsEntry.Category }

            // When the index is 0 or -1, insetBottom keeps its previous value.
            if (lastCategoryIndex > 0) { // Do not count position 0 (should not have header)

                // Count all items (and their types) after the last category
                val requiredHeight = dataList.subList(lastCategoryIndex, dataList.size)
                        .map { when (it) {
                            is NewsEntry.Category -> headerHeight
                            is NewsEntry.NewsItem -> itemHeight
                            is NewsEntry.ReadMore -> readmoreHeight
                        }}
                        .sum()

                // Get available height by subtracting recycler padding
                val availableHeight = requireView().findViewById<CoordinatorLayout>(R.id.news_coordinator).height - requireView().findViewById<RecyclerView>(R.id.news_recycler).paddingTop - requireView().findViewById<RecyclerView>(R.id.news_recycler).paddingBottom

                // Add any missing space at the bottom of the recycler, so the heading can be at the top of the screen
                recyclerInset.insetBottom = Math.max(0, availableHeight - requiredHeight)
            }
        } else recyclerInset.insetBottom = 0

        // Makes the changed insetBottom take effect in the layout.
        requireView().findViewById<RecyclerView>(R.id.news_recycler).invalidateItemDecorations()
    }

    override fun applyWindowInsets(insets: Rect) {
        // Apply insets to the children that need it
        requireView().findViewById<RecyclerView>(R.id.news_recycler).setPadding(insets.left, 0, insets.right, insets.bottom)
        // Clipping to padding is on only when some inset is non-zero; Rect() is all zeros.
        requireView().findViewById<RecyclerView>(R.id.news_recycler).clipToPadding = insets != Rect()
        view?.setPadding(0, insets.top, 0, 0)
    }

    override fun setupToolbarMenu(menu: Menu) {
        // The search item is configured only while it is not expanded. It opens NewsSearchPage
        // with this page's own arguments.
        menu.findItem(R.id.menu_search)?.takeIf { it.isActionViewExpanded.not() }?.also { item ->
            item.isVisible = true
            item.setOnMenuItemClickListener {
                val newPage = NewsSearchPage()
                newPage.arguments = arguments
                baseActivity?.showPage(newPage)
                true
            }
        }
    }

    private fun getNonArchivedData(): List<KJsonObject> {
        // Drops only entries whose archive value is exactly "Yes"; any other value keeps the
        // entry.
        return data.getArray("data").objects().filter { entry -> entry.optString("archive") != "Yes" }
    }

    private fun scrollToHeader(category: NewsEntry.Category) {
        val position = adapter.getAdapterPosition(category)
        // Any other result, including a position not found, takes the else branch: the list
        // returns to the top and the header expands.
        if (position > 0) { // 0 Is a non-displayed dummy header
            val smoothScroller = object : LinearSmoothScroller(context) {
                override fun getVerticalSnapPreference(): Int = SNAP_TO_START
                // Moves the target up until its bottom edge meets the top of the list. The header
                // row itself scrolls just out of view and its items start at the top.
                override fun calculateDyToMakeVisible(view: View, snapPreference: Int): Int = -view.bottom // Include height of header
            }
            smoothScroller.targetPosition = position
            requireView().findViewById<RecyclerView>(R.id.news_recycler).layoutManager?.startSmoothScroll(smoothScroller)
            // Collapses the app bar at once so that it does not cover the category being scrolled
            // to.
            requireView().findViewById<AppBarLayout>(R.id.news_appbar_layout).setExpanded(false, false)
        } else {
            requireView().findViewById<RecyclerView>(R.id.news_recycler).smoothScrollToPosition(0)
            requireView().findViewById<AppBarLayout>(R.id.news_appbar_layout).setExpanded(true)
        }
    }

    private fun updateVisibleCategory() {
        // Keep spinner in sync with the scroll position, switch to header of the first visible item

        val recycler = requireView().findViewById<RecyclerView>(R.id.news_recycler)
        val firstItem = recycler.getChildAt(0)
        val position = recycler.getChildAdapterPosition(firstItem)
        // When the first child is still partly visible, the category is taken from the row before
        // it. For example, a first child at position 5 with bottom 30 gives index 4, and position
        // 0 is clamped from -1 to 0.
        val index = max(0, if (firstItem != null && firstItem.bottom > 0) position - 1 else position)
        val category = adapter.findCategory(index)
        val newIndex = adapter.categories.keys.indexOf(category)
        // A category missing from the keys gives -1, and the spinner is then left as it is.
        if (newIndex > -1 && newIndex != requireView().findViewById<ReselectSpinner>(R.id.news_selector).selectedItemPosition) {
            // Temporarily disable the listener to prevent scroll events by spinner position updates
            requireView().findViewById<ReselectSpinner>(R.id.news_selector).onItemSelectedListener = null
            requireView().findViewById<ReselectSpinner>(R.id.news_selector).setSelection(newIndex)

            // Put the listener back in place (on the next re-draw, so it doesn't catch the selection fired above)
            requireView().findViewById<ReselectSpinner>(R.id.news_selector).post { view?.findViewById<ReselectSpinner>(R.id.news_selector)?.onItemSelectedListener = spinnerListener }
        }
    }

    override fun onReselected() {
        // Make sure item list is at the top, so the hidden header is visible again
        requireView().findViewById<RecyclerView>(R.id.news_recycler).smoothScrollToPosition(0)
        // Expanding with animation shows the carousel again together with the list's return to the
        // top.
        requireView().findViewById<AppBarLayout>(R.id.news_appbar_layout).setExpanded(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
