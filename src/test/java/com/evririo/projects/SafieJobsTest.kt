/*
 * Robolectric tests that drive the safie screens as a user would: the submission form, the
 * two-photo mix editor, the grid with categories and search, and voting. Each test opens division
 * content with JobTestSupport.openDivision, taps views by id, and reads `page` as the page
 * currently shown. AppHost.settle runs after actions whose pending work the next assertion depends
 * on. Results are checked on screen, through toasts, field errors, dialogs and view counts, and in
 * the local Backend's files under `store`, such as uploads.json, votes.json and the division's
 * menu.json.
 */
package com.evririo.projects

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.evririo.projects.JobTestSupport.find
import com.evririo.projects.JobTestSupport.page
import com.evririo.projects.JobTestSupport.store
import com.evririo.projects.JobTestSupport.tap
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.imagegrid.SafieDetailPage
import com.evririo.projects.page.safie.SafieFormPage
import com.evririo.projects.page.safie.SafieViewModel
import com.evririo.projects.page.safie.view.StickerLayout
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optString
import mobile.nl.appstudio.bamsafety.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SafieJobsTest {
    /**
     * Sets the text directly, with no key events, on a field looked up in the current page's view,
     * so it throws if the page shown has no view with that id.
     */
    private fun text(id: Int, value: String) = page.requireView().findViewById<EditText>(id).setText(value)

    /**
     * Builds an event whose down time, event time and meta state are all 0 and hands it straight
     * to the view. The x and y are taken in that view's own coordinates, so callers must convert
     * window positions first, as the trash-can drop below does.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /**
     * Reads the message text of the most recently shown dialog. It throws if no dialog has been
     * shown yet or the dialog has no standard message view.
     */
    private fun dialogMessage(): String = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    /** The visible safie cells of the page's grid. */
    private fun cells(): List<View> = mutableListOf<View>().also { cells ->
        find(page.requireView()) { if (it.id == R.id.imagegrid_list_image && it.isShown) cells += it; false }
    }

    /**
     * The submits follow the validation order: a missing image is refused first, then a malformed
     * email, then the missing company. Each submit reports only the first failure, until the last
     * one succeeds.
     */
    @Test
    fun formRefusesMissingOrMalformedFieldsAndUploadsAFilledOneWithAPickedPhoto() {
        val project = JobTestSupport.openDivision()
        tap(R.id.menu_safie_form)
        tap(R.id.safie_form_submit)
        // With every field empty, the refusal is the missing image, and it is reported as a toast
        // rather than as a field error.
        assertEquals(project.getString(R.string.err_image_required), ShadowToast.getTextOfLatestToast())

        // The device's gallery hands back a photo.
        val gallery = ComponentName("gallery", "gallery.Pick")
        // Registers a gallery activity that answers ACTION_GET_CONTENT for openable images, so the
        // app's picker intent resolves and counts as started under Robolectric.
        shadowOf(project.packageManager).addActivityIfNotPresent(gallery)
        shadowOf(project.packageManager).addIntentFilterForActivity(gallery, IntentFilter(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_OPENABLE); addDataType("image/*")
        })
        // Copies a sample PNG from the backend data into the app cache, overwriting any earlier
        // copy, so a file Uri can be returned as the picked photo.
        val photo = File("stubs/backend/data/content/12/img/news1.png").copyTo(File(project.cacheDir, "photo.png"), true)
        // Opens the image options and chooses photo, then clicks list position 1 of the
        // "select_photo" dialog. It then returns RESULT_OK with the file Uri for the next started
        // activity. That activity is taken from the app's queue, so each call consumes exactly one
        // started intent.
        val pickPhoto = {
            tap(R.id.safie_form_image)
            tap(R.id.safie_option_photo)
            val picker = project.supportFragmentManager.findFragmentByTag("select_photo") as DialogFragment
            picker.requireView().findViewById<ListView>(R.id.list).performItemClick(null, 1, 1)
            shadowOf(project).receiveResult(shadowOf(AppHost.app).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            AppHost.settle()
        }
        pickPhoto()
        // After the pick, the form is still the page shown: picking returns to the form instead of
        // opening another page.
        assertTrue(page is SafieFormPage)

        text(R.id.safie_field_name, "Dana")
        // An address with no top-level domain is rejected, and the error is set on the email
        // EditText itself.
        text(R.id.safie_field_email, "dana@example")
        text(R.id.safie_field_title, "Gloves on")
        text(R.id.safie_field_description, "Cut-resistant gloves at the rebar station.")
        tap(R.id.safie_form_submit)
        assertEquals(project.getString(R.string.login_err_invalid_email), page.requireView().findViewById<EditText>(R.id.safie_field_email).error)
        text(R.id.safie_field_email, "dana@example.com")
        tap(R.id.safie_form_submit)
        // The company error is set on the label TextView next to the spinner.
        assertEquals(project.getString(R.string.err_field_required), page.requireView().findViewById<TextView>(R.id.safie_label_company).error)

        // At the default selection, position 0, the submit above still failed for the company, so
        // position 1 is the first choice that passes.
        page.requireView().findViewById<Spinner>(R.id.safie_spinner_company).setSelection(1)
        tap(R.id.safie_form_submit)
        // On success a dialog confirms. The Backend store then holds the upload, keyed by the
        // email, and division 12's menu holds the new safie's title.
        assertEquals(project.getString(R.string.form_sent), dialogMessage())
        assertTrue(File(store, "uploads.json").readText().contains("dana@example.com"))
        assertTrue(File(store, "content/12/menu.json").readText().contains("Gloves on"))

        // The sent form shows the camera placeholder; the same photo picked again replaces it.
        pickPhoto()
        // A null tint list means the picked photo is shown, not the tinted camera placeholder. So
        // picking the same file again after the form was sent must still replace the placeholder.
        assertNull(ImageViewCompat.getImageTintList(page.requireView().findViewById(R.id.safie_form_image)))
    }

    /**
     * Flow: fake front camera, mix option, crop page, back and on again, pan the crop, continue to
     * the edit page, process death and restore, draw, add a sticker and drag it to the trash, then
     * save with storage permission denied and land back on the form.
     */
    @Test
    fun mixEditorCropsPaintsPlacesAndDeletesAStickerAndSaves() {
        val project = JobTestSupport.openDivision()
        // A front-facing camera is faked three ways: the feature flag, camera info at index 0, and
        // a granted CAMERA permission. This lets the camera page open without asking.
        shadowOf(project.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.CAMERA)
        // The two photos TakeSafieFragment stores from the camera.
        val model = ViewModelProviders.of(project).get(SafieViewModel::class.java)
        // Two blank 600x400 bitmaps are put into the activity-scoped view model as the two photos,
        // skipping the capture itself.
        model.picture1 = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)
        model.picture2 = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)
        tap(R.id.menu_safie_form)
        tap(R.id.safie_form_image)
        tap(R.id.safie_option_mix)
        project.onBackPressed() // leaves the tutorial shown on the first visit
        AppHost.settle()
        tap(R.id.safie_camera_btn)
        // Back from the crop page to the second photo, and on again: the crop page gets that photo again.
        project.onBackPressed()
        AppHost.settle()
        tap(R.id.safie_camera_btn)
        // Going back from the crop page must not clear picture2, because the crop page reads it
        // again on the second visit.
        assertNotNull(model.picture2)

        val image = page.requireView().findViewById<ImageView>(R.id.crop_imgview_1)
        // Snapshot of all nine matrix values, for comparison after the gesture.
        val before = FloatArray(9).also { image.imageMatrix.getValues(it) }
        val crop = page.requireView().findViewById<View>(R.id.crop_image_layout)
        // A drag from x 150 to x 100 at the same y, so 50 px to the left, inside the crop layout.
        // It must pan the first image, so at least one matrix value changes.
        touch(crop, MotionEvent.ACTION_DOWN, 150f, 200f)
        touch(crop, MotionEvent.ACTION_MOVE, 100f, 200f)
        touch(crop, MotionEvent.ACTION_UP, 100f, 200f)
        assertNotEquals(before.toList(), FloatArray(9).also { image.imageMatrix.getValues(it) }.toList())
        tap(R.id.safie_continue_btn)

        // The system ends the app in the background on the edit page and restores it without the photos held in memory.
        val state = Bundle().also { AppHost.activities.last().pause().stop().saveInstanceState(it) }
        // A new activity built from the same intent and bundle gets its own ViewModelStore, so its
        // restored pages see an empty SafieViewModel with no photos.
        val restored = Robolectric.buildActivity(ProjectActivity::class.java, project.intent).setup(state)
        shadowOf(Looper.getMainLooper()).idle()
        // Draws the whole window into a bitmap so every restored view goes through a draw pass. An
        // exception from drawing without the photos fails the test.
        restored.get().window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
        // The restored copy is then destroyed and the original activity restarted. The rest of the
        // test runs on the instance that still holds the photos.
        restored.pause().stop().destroy()
        AppHost.activities.last().restart().resume()
        AppHost.settle()

        val edit = page.requireView()
        val drawing = edit.findViewById<View>(R.id.drawing_drawview)
        // A stroke from (250,200) to (280,240) on the drawing view, left without an UP event.
        touch(drawing, MotionEvent.ACTION_DOWN, 250f, 200f)
        touch(drawing, MotionEvent.ACTION_MOVE, 280f, 240f)
        // The stickers button carries the drawable's resource id as its view id, so it is looked
        // up by that id.
        tap(edit.findViewById<View>(R.drawable.safie_icon_stickers))
        // Tapping the first sticker in the overlay list adds exactly one sticker view to the
        // StickerLayout.
        tap(edit.findViewById<RecyclerView>(R.id.safie_edit_overlay_stickers).getChildAt(0))
        val stickers = edit.findViewById<StickerLayout>(R.id.drawing_stickerlayout)
        assertEquals(1, stickers.childCount)
        val sticker = stickers.getChildAt(0)
        // Touches down at the sticker's centre, its x and y plus half its size in layout
        // coordinates, to pick it up. Settling lets any posted press handling run.
        touch(stickers, MotionEvent.ACTION_DOWN, sticker.x + sticker.width / 2, sticker.y + sticker.height / 2)
        AppHost.settle()
        // The trash target is the first child of the bottom bar.
        val trash = edit.findViewById<View>(R.id.safie_edit_bottom_layout).let { bar -> (bar as android.view.ViewGroup).getChildAt(0) }
        val at = IntArray(2).also { trash.getLocationInWindow(it) }
        val origin = IntArray(2).also { stickers.getLocationInWindow(it) }
        // Converts the trash centre from window coordinates to StickerLayout coordinates. For
        // example, trash at window (40, 900), layout at (0, 80) and a 64x64 trash give (72, 852).
        val x = at[0] - origin[0] + trash.width / 2f
        val y = at[1] - origin[1] + trash.height / 2f
        touch(stickers, MotionEvent.ACTION_MOVE, x, y)
        touch(stickers, MotionEvent.ACTION_UP, x, y)
        AppHost.settle()
        // Dropping the sticker on the trash removes it from the layout.
        assertEquals(0, stickers.childCount)

        // Reports external storage as mounted, so saving passes the storage-state check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Saving asks for confirmation. The positive button confirms, and idling the main looper
        // runs the work it posts.
        tap(R.id.safie_save_btn)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The system's permission dialog answers: shared storage is never granted on this API level.
        shadowOf(AppHost.app).nextStartedActivity?.let { ask ->
            val names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
            // Copies the requested permission names back and marks a single DENIED result. The
            // safe call skips this block when no permission request was started.
            shadowOf(project).receiveResult(ask, Activity.RESULT_OK, Intent().putExtra(names, ask.getStringArrayExtra(names))
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_DENIED)))
        }
        AppHost.settle()
        // Passing the visible texts as the message shows where the flow ended if it is not the
        // form.
        assertTrue(AppHost.visibleTexts().toString(), page is SafieFormPage)
        // Even with storage permission denied, the result Uri points at a non-empty file.
        assertTrue(File(model.resultUri!!.path!!).length() > 0)
    }

    /**
     * Checks the grid's cell count and category list, the pinned last header after scrolling, and
     * search narrowing to one result that opens the detail page.
     */
    @Test
    fun gridCategoryListAndSearchShowSafies() {
        val project = JobTestSupport.openDivision()
        tap(R.id.menu_safie_grid)
        // One visible cell is expected per safie whose archive field is not exactly "Yes".
        val shown = Divisions.currentContent.safieData.objects().filter { it.optString("archive") != "Yes" }
        assertEquals(shown.size, cells().size)
        val categories = page.requireView().findViewById<Spinner>(R.id.imagegrid_selector)
        // Reads the category names through the adapter's drop-down views, in adapter order.
        assertEquals(listOf("BuildCo", "DigIt"), (0 until categories.count).map {
            (categories.adapter.getDropDownView(it, null, categories) as TextView).text.toString()
        })

        // Scrolled to the end, the last category's header stops at the top of the list.
        val recycler = page.requireView().findViewById<RecyclerView>(R.id.imagegrid_recycler)
        // Scrolls 100000 px, far past any content, so the list rests at its end.
        recycler.scrollBy(0, 100_000)
        AppHost.settle()
        // Adapter position 1 is the last category's header. A top within 2 px of 0 means it stays
        // pinned at the top of the list.
        val last = recycler.findViewHolderForAdapterPosition(1)?.itemView as? TextView
        assertEquals("DigIt", last?.text?.toString())
        assertEquals(0f, last!!.top.toFloat(), 2f)

        // Expands the search action view through the toolbar menu before the query is set.
        project.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_search, 0)
        AppHost.settle()
        (project.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_search).actionView as SearchView).setQuery("trench", false)
        AppHost.settle()
        assertEquals(1, cells().size)
        tap(cells().single().parent as View) // a result row is clicked as a whole
        assertTrue(AppHost.visibleTexts().toString(), page is SafieDetailPage)
    }

    /**
     * Votes on the first safie in the grid, then checks that a repeat vote is refused without
     * changing the count or the stored votes.
     */
    @Test
    fun voteIsCountedOnceAndASecondRefused() {
        val project = JobTestSupport.openDivision()
        tap(R.id.menu_safie_grid)
        tap(cells().first())
        val count = page.requireView().findViewById<TextView>(R.id.safie_vote_count)
        val vote = page.requireView().findViewById<Button>(R.id.safie_vote_btn)
        // The count is read as an integer, so this throws if the view shows anything but a number.
        val likes = count.text.toString().toInt()
        assertTrue(vote.isEnabled)
        tap(vote)
        assertEquals(likes + 1, count.text.toString().toInt())
        assertFalse(vote.isEnabled)
        // Snapshot of the stored votes after the first vote, for comparison after the refused one.
        val votes = File(store, "votes.json").readText()

        tap(vote) // a second vote, e.g. a double tap
        // The refusal comes as a toast. The count stays at one more than before, and votes.json is
        // byte-for-byte unchanged, so nothing new was recorded.
        assertEquals(project.getString(R.string.safie_vote_refused), ShadowToast.getTextOfLatestToast())
        assertEquals(likes + 1, count.text.toString().toInt())
        assertEquals(votes, File(store, "votes.json").readText())
    }
}
