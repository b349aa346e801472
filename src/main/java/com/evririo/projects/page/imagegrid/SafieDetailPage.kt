/*
 * Shows one safie entry with its image, name, date, text and like count, and a vote button.
 * resolveData finds the entry in the current content's safieData by the content_id argument. When
 * no entry matches, onViewCreated stops early and the layout stays unfilled. A vote click disables
 * the button and hands the id to Safies.castVote. The callback then recomputes the count and
 * button state through updateVotes and shows a toast when the vote is refused.
 */
package com.evririo.projects.page.imagegrid

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.evririo.kutils.extention.setPadding
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString
import com.evririo.projects.data.Divisions
import com.evririo.projects.data.Safies
import com.evririo.projects.page.BasePage
import com.evririo.projects.util.setImageAsync

import mobile.nl.appstudio.bamsafety.R

/**
 * One safie with its vote button. content_id holds the safie id, looked up in safieData.
 */
class SafieDetailPage : BasePage() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.page_safie_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val safie = data ?: return

        view.findViewById<ImageView>(R.id.safie_image).setImageAsync(safie.optString("fileweb"))
        view.findViewById<TextView>(R.id.safie_name).text = safie.optString("name")
        view.findViewById<TextView>(R.id.safie_date).text = safie.optString("date")
        view.findViewById<TextView>(R.id.safie_text).text = safie.optString("body")
        view.findViewById<Button>(R.id.safie_vote_btn).setOnClickListener { onVoteClick(safie.optString("id")) }
        updateVotes()
    }

    /**
     * Guards both data and view because it also runs from the vote callback, which may arrive
     * after the view is gone.
     */
    private fun updateVotes() {
        val safie = data ?: return
        val view = view ?: return
        view.findViewById<TextView>(R.id.safie_vote_count).text = safie.optInt("likes").toString()
        // Enabled only while Safies allows voting and this id has not been voted yet, so the
        // button comes back after a failed vote.
        view.findViewById<Button>(R.id.safie_vote_btn).isEnabled = Safies.canVote() && !Safies.isVoted(safie.optString("id"))
    }

    private fun onVoteClick(id: String) {
        // Disabled before the request so repeated taps cannot send several votes while one runs.
        view?.findViewById<Button>(R.id.safie_vote_btn)?.isEnabled = false
        Safies.castVote(id) { success, message ->
            updateVotes()
            // A detached page has no context, so the toast is skipped while the button state has
            // already been updated.
            val context = context ?: return@castVote
            if (!success) Toast.makeText(context, message ?: getString(R.string.safie_vote_refused), Toast.LENGTH_SHORT).show()
        }
    }

    override fun resolveData(): KJsonObject? {
        // Safies are not in the content index, so the id is looked up in safieData.
        val id = arguments?.getInt("content_id") ?: 0
        return Divisions.currentContent.safieData.objects().firstOrNull { it.optInt("id") == id }
    }

    override fun applyWindowInsets(insets: Rect) {
        view?.findViewById<View>(R.id.safie_scrollview)?.setPadding(insets)
    }
}
