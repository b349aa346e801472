/*
 * Fills the drawer header either for the whole app or for one division's meta JSON. The subtitle
 * then shows the user's email while logged in. updateSubtitle can be called on its own after a
 * login change.
 */
package com.evririo.projects.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.optString
import com.evririo.projects.data.AppData
import com.evririo.projects.data.Divisions
import com.evririo.projects.util.setImageAsync
import mobile.nl.appstudio.bamsafety.R

/** Root of the navigation drawer header: app or division title and image, login subtitle. */
class DrawerHeader(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    fun bindApp() {
        findViewById<TextView>(R.id.nav_header_title).text = context.getString(R.string.app_name)
        findViewById<ImageView>(R.id.nav_header_background).setImageAsync(Divisions.getHeaderImage() ?: "")
        updateSubtitle()
    }

    fun bindDivision(meta: KJsonObject?) {
        // Without division meta, the header shows the app instead.
        if (meta == null) return bindApp()
        findViewById<TextView>(R.id.nav_header_title).text = meta.optString("name")
        findViewById<ImageView>(R.id.nav_header_background).setImageAsync(meta.optString("image"))
        updateSubtitle()
    }

    fun updateSubtitle() {
        // When logged out, the subtitle is cleared rather than hidden.
        findViewById<TextView>(R.id.nav_header_subtitle).text = if (AppData.isLoggedIn) AppData.email else ""
    }
}
