/*
 * Shows a swipeable pager of images with a title line and a share button. The image list comes
 * from the "images" argument when it is present, otherwise from the image items of the page's data
 * that have a file. The pager adapter, the page-change listener and the share button all read the
 * same items list. That list is filled once in onViewCreated, before the adapter is attached. The
 * title follows the selected page and falls back to the data's title when the position has no
 * item.
 */
package com.evririo.projects.page.gallery

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.evririo.kutils.json.KJsonArray
import com.evririo.kutils.json.getString
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optArray
import com.evririo.kutils.json.optString
import com.evririo.projects.data.AppData
import com.evririo.projects.page.BasePage
import com.evririo.projects.util.setImageAsync
import com.evririo.projects.view.gallery.GalleryItem
import mobile.nl.appstudio.bamsafety.R

/**
 * Pages through images: those of the "images" argument (a JSON array of {file, name}) or the image
 * items of the entry, from "startIndex" on.
 */
class GalleryPage : BasePage() {

    private var items: List<GalleryItem> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.page_gallery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The elvis falls back to data only when the argument is absent, so an "images" array that
        // is given but empty yields an empty gallery rather than the entry's images.
        items = arguments?.getString("images")?.let { images -> KJsonArray(images).objects().map { GalleryItem(it.optString("file"), it.getString("name")) } }
            ?: data.optArray("data").objects().filter { it.optString("content_type") == "image" && it.optString("file").isNotEmpty() }
                .map { GalleryItem(it.optString("file"), it.getString("title")) }

        val pager = view.findViewById<ViewPager>(R.id.gallery_viewpager)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = items.size

            override fun isViewFromObject(view: View, obj: Any) = view == obj

            // The ImageView itself is returned as the page key, which is why isViewFromObject
            // compares the view with the key and destroyItem casts the key back to a View.
            override fun instantiateItem(container: ViewGroup, position: Int) = ImageView(container.context).also {
                it.setImageAsync(items[position].file)
                container.addView(it)
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = showTitle(position)
        })
        // Bundle.getInt returns 0 for a missing key, and ViewPager keeps the index within the item
        // range.
        pager.currentItem = arguments?.getInt("startIndex") ?: 0
        // Called directly because staying on page 0 of a fresh pager raises no onPageSelected;
        // with no items, getOrNull gives null and the entry title is shown instead.
        showTitle(pager.currentItem)

        // getOrNull makes the button do nothing when the gallery is empty.
        view.findViewById<View>(R.id.gallery_share_button).setOnClickListener { items.getOrNull(pager.currentItem)?.let { share(it) } }
    }

    private fun showTitle(position: Int) {
        view?.findViewById<TextView>(R.id.gallery_title_1)?.text = items.getOrNull(position)?.name ?: data.optString("title")
    }

    /**
     * A web image is shared as its link, a downloaded one as the file.
     */
    private fun share(item: GalleryItem) {
        val intent = Intent(Intent.ACTION_SEND)
        // A colon is taken as a URI scheme, such as in an https address, so the value is sent as
        // text; a plain relative name is treated as a downloaded file.
        if (item.file.contains(":")) {
            intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, item.file)
        } else {
            // The authority is the package name, so it must match the FileProvider authority
            // declared for the app; the read grant lets the receiving app open the content URI.
            val uri = FileProvider.getUriForFile(requireContext(), requireContext().packageName, AppData.getFile(item.file))
            intent.setType("image/*").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, getString(R.string.share_with)))
    }

    override fun applyWindowInsets(insets: Rect) {
        view?.setPadding(insets.left, insets.top, insets.right, insets.bottom)
    }
}
