// Stands in for the view accessors that the removed Kotlin Android Extensions plugin generated
// for layout page_safie_preview: found by id in the fragment's view, null while it has none.
@file:Suppress("UNCHECKED_CAST")

package kotlinx.android.synthetic.main.page_safie_preview

import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import mobile.nl.appstudio.bamsafety.R

private fun <T> Fragment.find(id: Int): T = view?.findViewById<View>(id) as T

val Fragment.safie_preview_img: ImageView get() = find(R.id.safie_preview_img)
val Fragment.safie_preview_video: VideoView get() = find(R.id.safie_preview_video)
val Fragment.safie_preview_remove: View get() = find(R.id.safie_preview_remove)
val Fragment.safie_back_btn: View get() = find(R.id.safie_back_btn)
