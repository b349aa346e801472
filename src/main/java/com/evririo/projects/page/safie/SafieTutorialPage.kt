/*
 * Shows a four-step full-screen tutorial in a ViewPager built in code. Each step is an inflated
 * page with an image and a banner holding a title and text. Tapping a page moves on. Tapping the
 * last page runs the activity's back handling, which leaves the tutorial. SafieSelectionPage
 * relies on being shown again after that exit.
 */
package com.evririo.projects.page.safie

import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.evririo.kutils.extention.smoothScroll
import com.evririo.kutils.spanned.spanned
import com.evririo.projects.page.BasePage
import com.evririo.projects.page.PageFadeTransition
import com.evririo.projects.page.tutorial.TutorialPageData
import mobile.nl.appstudio.bamsafety.R

class SafieTutorialPage : BasePage() {
    private lateinit var pager: ViewPager
    private lateinit var adapter: TutorialPagerAdapter

    override var hideToolbar: Boolean = true
    override var hideBottomBar: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        pager = ViewPager(requireContext())
        return pager
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = TutorialPagerAdapter()
        adapter.onClickListener = View.OnClickListener {
            // With four items the last index is 3, so only a tap on the fourth step leaves. Taps
            // on earlier steps go to smoothScroll(true).
            if (pager.currentItem == adapter.count - 1) {
                baseActivity?.onBackPressed()
            } else {
                pager.smoothScroll(true)
            }
        }
        // The list is filled before the adapter is attached below. getCount reads it, and nothing
        // here tells the pager about later changes.
        adapter.items = listOf(
                createTutorialItem(1, R.string.safie_tutorial_picture, R.drawable.tutorial_safie_android_09),
                createTutorialItem(2, R.string.safie_tutorial_draw, R.drawable.tutorial_safie_android_10),
                createTutorialItem(3, R.string.safie_tutorial_decorate, R.drawable.tutorial_safie_android_11),
                createTutorialItem(4, R.string.safie_tutorial_send, R.drawable.tutorial_safie_android_12)
        )
        pager.adapter = adapter
    }

    /**
     * The title string is formatted with the 1-based step number, so the first item gets 1.
     */
    private fun createTutorialItem(index: Int, body: Int, icon: Int)
            = TutorialPageData(getString(R.string.safie_tutorial_step_title, index), getString(body), resourceUri(icon))

    /**
     * Joins the package name and the numeric resource id into an android.resource URI that
     * setImageURI can load. The id goes in as a number, not as a resource name.
     */
    private fun resourceUri(resId: Int) = "android.resource://" + requireContext().packageName + "/" + resId

    override fun setupWindowFlags(window: Window) {
        super.setupWindowFlags(window)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Immersive sticky mode needs API 19, hence the KitKat check. On older devices nothing
            // is changed here.
            view?.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    override fun getPreferredTransition() = PageFadeTransition()

    /**
     * Builds each page on demand and uses the inflated View itself as the page key. That is why
     * isViewFromObject compares the view with the object and destroyItem casts it back to View.
     */
    private class TutorialPagerAdapter : PagerAdapter() {
        var items: List<TutorialPageData> = emptyList()
        var onClickListener: View.OnClickListener? = null

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val inflater = LayoutInflater.from(container.context)
            val view = inflater.inflate(R.layout.page_tutorial_page_safie, container, false)
            val item = items[position]

            val image = view.findViewById<ImageView>(R.id.tutorial_image)
            image.setImageURI(Uri.parse(item.icon))
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            image.setBackgroundColor(Color.WHITE)

            val banner = view.findViewById<TextView>(R.id.tutorial_text_banneer)
            banner.text = spanned {
                // The title is bold at 1.75 times normal size, and the body follows on its own
                // line.
                size(1.75f) {
                    bold { item.title }
                }
                newline()
                append(item.text)
            }

            // All pages share one listener, so what a tap does depends on the pager's current
            // item, not on which view was tapped.
            view.setOnClickListener(onClickListener)
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun getCount(): Int = items.size

        override fun isViewFromObject(view: View, obj: Any): Boolean { return view == obj }

    }

}
