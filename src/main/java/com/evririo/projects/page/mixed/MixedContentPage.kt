/*
 * Builds a content entry's screen: title, subtitle and date at the top, then one view per
 * non-empty item of its data, in order. Text items become HTML text with clickable links. Images
 * open GalleryPage at their position among the image items. Pdf, video and link items become
 * buttons that hand off to NavigationHelper or a WebViewPage, and items of any other type are
 * skipped. When the entry has a content_id, the toolbar gets a favourite toggle kept in step with
 * FavouritesPage.
 */
package com.evririo.projects.page.mixed

import android.graphics.Rect
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evririo.kutils.extention.createArguments
import com.evririo.kutils.extention.dp
import com.evririo.kutils.extention.setGoneIfEmpty
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getInt
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optArray
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString
import com.evririo.kutils.spanned.HtmlHelper
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.NavigationHelper
import com.evririo.projects.page.PageFactory
import com.evririo.projects.page.calendar.formatDate
import com.evririo.projects.page.favourites.FavouritesPage
import com.evririo.projects.page.gallery.GalleryPage
import com.evririo.projects.page.web.WebViewPage
import com.evririo.projects.util.setImageAsync
import mobile.nl.appstudio.bamsafety.R

/**
 * A content entry: its title, subtitle and date, then each of its items in order.
 */
class MixedContentPage : BasePage() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.page_mixed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.mixed_title).text = data.optString("title")
        view.findViewById<TextView>(R.id.mixed_subtitle).apply { text = data.optString("subtitle"); setGoneIfEmpty() }
        view.findViewById<TextView>(R.id.mixed_date).apply { text = formatDate(data.optString("date")); setGoneIfEmpty() }

        val layout = view.findViewById<LinearLayout>(R.id.mixed_page_layout)
        // Filtered once; the images list below comes from the same filtered items, so gallery
        // indices count only images that are shown.
        val items = data.optArray("data").objects().filter { !PageFactory.isItemEmpty(it) }
        // For items text, image, pdf, image, the second image has index 1 here, and that becomes
        // the gallery's startIndex.
        val images = items.filter { it.optString("content_type") == "image" }
        items.forEach { item ->
            val itemView: View = when (item.optString("content_type")) {
                "text" -> TextView(context).apply {
                    text = HtmlHelper.fromHtml(item.optString("text"))
                    // Lets links inside the HTML text react to taps.
                    movementMethod = LinkMovementMethod.getInstance()
                }
                "image" -> ImageView(context).apply {
                    // Keeps the image's aspect ratio while its width fills the layout.
                    adjustViewBounds = true
                    setImageAsync(item.optString("file"))
                    setOnClickListener { openGallery(images.indexOf(item)) }
                }
                "pdf" -> createButton(item, R.string.mixed_open_pdf) { NavigationHelper.openPdf(requireContext(), item.optString("file")) }
                "video" -> createButton(item, R.string.mixed_play_video) { NavigationHelper.openVideo(requireContext(), item) }
                "link" -> createButton(item, R.string.mixed_open_link) {
                    baseActivity?.showPage(WebViewPage().apply { createArguments().putString("link", item.optString("link")) })
                }
                else -> return@forEach
            }
            // Each item fills the width and gets 16dp of space above it.
            layout.addView(itemView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) })
        }
    }

    private fun createButton(item: KJsonObject, defaultText: Int, onClick: () -> Unit) = Button(context).apply {
        // Uses the item's title as the label, or the given default string when the title is empty.
        text = item.optString("title").ifEmpty { getString(defaultText) }
        setOnClickListener { onClick() }
    }

    private fun openGallery(startIndex: Int) {
        val page = GalleryPage()
        page.createArguments().apply {
            // No "images" argument is set, so GalleryPage lists the image items of its own data
            // and opens at startIndex.
            putInt("content_id", data.optInt("content_id"))
            putInt("startIndex", startIndex)
        }
        baseActivity?.showPage(page)
    }

    override fun setupToolbarMenu(menu: Menu) {
        // Entries without a content_id get no favourite item.
        val contentId = data.getInt("content_id") ?: return
        menu.findItem(R.id.menu_favourite)?.let { item ->
            item.isVisible = true
            showFavourite(item, FavouritesPage.isFavourite(contentId))
            // The result of toggleFavourite is shown as the new state; returning true consumes the
            // click.
            item.setOnMenuItemClickListener { showFavourite(item, FavouritesPage.toggleFavourite(contentId)); true }
        }
    }

    private fun showFavourite(item: MenuItem, favourite: Boolean) {
        item.isChecked = favourite
        // mutate keeps the alpha change on this icon's drawable instead of drawables sharing its
        // state; 255 is fully opaque and 96 dims the icon.
        item.icon?.mutate()?.alpha = if (favourite) 255 else 96
    }

    override fun applyWindowInsets(insets: Rect) {
        view?.setPadding(insets.left, insets.top, insets.right, insets.bottom)
    }
}
