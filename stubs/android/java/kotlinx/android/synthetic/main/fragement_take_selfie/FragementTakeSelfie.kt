// Stands in for the view accessors that the removed Kotlin Android Extensions plugin generated
// for layout fragement_take_selfie: found by id in the fragment's view, null while it has none.
@file:Suppress("UNCHECKED_CAST")

package kotlinx.android.synthetic.main.fragement_take_selfie

import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.otaliastudios.cameraview.CameraView
import mobile.nl.appstudio.bamsafety.R

private fun <T> Fragment.find(id: Int): T = view?.findViewById<View>(id) as T

val Fragment.safie_cameraview: CameraView get() = find(R.id.safie_cameraview)
val Fragment.safie_preview_img: ImageView get() = find(R.id.safie_preview_img)
val Fragment.safie_camera_btn: ImageButton get() = find(R.id.safie_camera_btn)
val Fragment.safie_camera_btn_text: TextView get() = find(R.id.safie_camera_btn_text)
val Fragment.safie_camera_controls: View get() = find(R.id.safie_camera_controls)
val Fragment.safie_back_btn: View get() = find(R.id.safie_back_btn)
