/*
 * PageFactory turns menu and content JSON into page instances, and decides when no page should be
 * shown at all. Bottom-bar and drawer entries map to fixed page types. Content items are first
 * filtered through isItemEmpty. Their remaining content types then pick a web, gallery, mixed or
 * external viewer. Bottom-bar news entries with a single child go through createContentPage as
 * top-level content. isPageEmpty and getFileIconList read the same data array, so list screens can
 * hide or decorate entries.
 */
package com.evririo.projects.page

import android.content.Context
import com.evririo.kutils.extention.createArguments
import com.evririo.kutils.extention.set
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.getInt
import com.evririo.kutils.json.getString
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optArray
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optObject
import com.evririo.kutils.json.optString
import com.evririo.projects.Config
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.archive.ArchivePage
import com.evririo.projects.page.calendar.CalendarPage
import com.evririo.projects.page.favourites.FavouritesPage
import com.evririo.projects.page.form.FormPage
import com.evririo.projects.page.gallery.GalleryPage
import com.evririo.projects.page.login.EmailLoginPage
import com.evririo.projects.page.login.PasswordLoginPage
import com.evririo.projects.page.maps.MapsPage
import com.evririo.projects.page.mixed.MixedContentPage
import com.evririo.projects.page.news.NewsPage
import com.evririo.projects.page.notifications.NotificationsPage
import com.evririo.projects.page.settings.SettingsPage
import com.evririo.projects.page.terms.TermsPage
import com.evririo.projects.page.web.WebViewPage
import com.evririo.projects.util.Statistics
import mobile.nl.appstudio.bamsafety.R

object PageFactory {

    fun createBottomBarPage(context: Context, pageItem : KJsonObject) : BasePage? {
        val contentType = pageItem.getString("content_type")
        // Unknown content types fall back to DummyPage instead of null, so every bottom-bar slot
        // gets a page.
        val page = when (contentType) {
            "system_type_contentsextended_news" -> NewsPage()
            "system_type_poll" -> FormPage()
            "system_type_enquette" -> FormPage()
            "system_type_contentsextended_agenda" -> CalendarPage()
            "system_type_map" -> MapsPage()
            else -> DummyPage()
        }
        if (page is NewsPage) {
            // A news tab with exactly one data entry skips the list and opens that entry directly
            // as top-level content; the NewsPage built above is discarded.
            if (pageItem.optArray("data").size == 1) {
                return createContentPage(context, pageItem.optArray("data").optObject(0), true)
            }
        }
        // The bottom-bar menu_id is stored under the content_id key, the same key that content
        // pages receive.
        page.createArguments().putInt("content_id", pageItem.optInt("menu_id"))
        return page
    }

    fun isPageEmpty(json : KJsonObject) : Boolean {
        if (json.optString("data_url").isNotEmpty()) return false
        // With no data_url, an empty data array counts as empty, because all() is true for no
        // elements. For example, items with archive values "Yes" and "No" make the page non-empty.
        return json.optArray("data").objects().all { it.optString("archive") == "Yes" }
    }

    fun isItemEmpty(json: KJsonObject) : Boolean {
        // Unlisted types, including link, are never treated as empty. A video needs only one of
        // file or link.
        return when (json.optString("content_type")) {
            "pdf", "image" -> json.optString("file").isEmpty()
            "video" -> json.optString("file").isEmpty() && json.optString("link").isEmpty()
            "text" -> json.optString("text").isEmpty()
            else -> false
        }
    }

    fun createContentPage(context: Context, pageItem : KJsonObject, isTopLevel : Boolean = false) : BasePage? {
        val pageItemData = pageItem.optArray("data").objects().filter { !isItemEmpty(it) }
        val contentTypes = pageItemData.map { it.getString("content_type") }

        // The data_url web view wins only when no non-empty items remain; otherwise the items
        // decide the page.
        val page : BasePage? = if (pageItemData.isEmpty() && pageItem.optString("data_url").isNotBlank()) {
            WebViewPage().apply {
                hideToolbar = false
                createArguments().apply {
                    putInt("content_id", pageItem.optInt("content_id"))
                    putString("link", pageItem.optString("data_url"))
                }
            }
        } else if (isTopLevel) {
            // At top level, a single remaining item of type link opens its URL directly, and
            // anything else becomes a MixedContentPage marked top_level.
            if (contentTypes.singleOrNull() == "link") {
                WebViewPage().apply {
                    createArguments()["link"] = pageItemData.singleOrNull()!!.optString("link")
                }
            } else {
                MixedContentPage().apply {
                    createArguments().putBoolean("top_level", true)
                }
            }
        } else if (contentTypes.distinct().singleOrNull() == "image") {
            GalleryPage()
        } else if (contentTypes.singleOrNull() == "pdf") {
            NavigationHelper.openPdf(context, pageItemData.first().optString("file"))
            addContentItemStatistic(pageItem)
            null
        } else if (contentTypes.singleOrNull() == "video") {
            NavigationHelper.openVideo(context, pageItemData.first())
            addContentItemStatistic(pageItem)
            null
        } else {
            MixedContentPage()
        }
        page?.createArguments()?.apply {
            putInt("content_id", pageItem.optInt("content_id"))
        }
        return page
    }

    /**
     * Each icon is added at most once, pdf and video in order of first appearance. For example,
     * pdf, image, image gives only the file icon, while image, image, image, text gives only the
     * multi-image icon.
     */
    fun getFileIconList(pageItem: KJsonObject) : List<Int> {
        val pageItemData = pageItem.optArray("data").objects().filter { !isItemEmpty(it) }
        val contentTypes = pageItemData.map { it.optString("content_type") }
        val icons = ArrayList<Int>()

        contentTypes.forEach {
            when (it) {
                "pdf" -> {
                    if (!icons.contains(R.drawable.ic_file_small)) {
                        icons.add(R.drawable.ic_file_small)
                    }
                }
                "video" -> {
                    if (!icons.contains(R.drawable.ic_video_small)) {
                        icons.add(R.drawable.ic_video_small)
                    }
                }
            }
        }
        if (contentTypes.distinct().singleOrNull() == "image") {
            icons.add(
                if (contentTypes.size > 1) R.drawable.ic_images_small
                else R.drawable.ic_image_small
            )
        } else {
            val imageCount = contentTypes.count { it == "image" }
            // In mixed content, one or two images add no icon; three or more add the multi-image
            // icon.
            if (imageCount > 2) {
                icons.add(R.drawable.ic_images_small)
            }
        }
        return icons
    }

    private fun addContentItemStatistic(item: KJsonObject) {
        // getInt yields null for a missing field, and then nothing is recorded.
        val divisionId = item.getInt("division") ?: return
        val contentId = item.getInt("content_id") ?: return
        val menuId = Divisions.currentContent.findParentMenuId(contentId)

        Statistics.addValue("open page", "menu_id" to menuId, "content_id" to contentId, "division_id" to divisionId)
    }

    fun createDrawerPage(menuid: Int): BasePage? {
        return when (menuid) {
            // This inner when has no else, so the three listed login types cover every case. NONE
            // means the login entry opens no page.
            R.id.menu_login -> when (Config.LOGIN_TYPE) {
                Config.LoginType.EMAIL -> EmailLoginPage()
                Config.LoginType.PASSWORD -> PasswordLoginPage()
                Config.LoginType.NONE -> null
            }
            R.id.menu_favourites -> FavouritesPage()
            R.id.menu_notifications -> NotificationsPage()
            R.id.menu_settings -> SettingsPage()
            R.id.menu_archive -> ArchivePage()
            R.id.menu_feedback -> createFeedbackPage()
            R.id.menu_terms -> TermsPage()
            else -> null
        }
    }

    private fun createFeedbackPage() : FormPage {
        return FormPage().apply {
            // The form is described by the asset name rather than by server content, and the
            // bottom bar is hidden for it.
            createArguments().putString("form_asset", "feedback.json")
            hideBottomBar = true
        }
    }
}
