/*
 * Lists the division metas by name and opens the tapped division in DivisionActivity. The list is
 * read from Divisions when the view is created and again on each division update event, whose
 * listener is tied to the view's lifecycle owner. An empty list shows the no-results view.
 */
package com.evririo.projects.page.divisions

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evririo.kutils.extention.setPadding
import com.evririo.kutils.extention.setVisibleIf
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.objects
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString
import com.evririo.projects.DivisionActivity
import com.evririo.projects.data.Divisions
import com.evririo.projects.page.BasePage
import mobile.nl.appstudio.bamsafety.R

class DivisionListPage : BasePage() {
    override val pageId = R.id.menu_division_list

    /**
     * One adapter lives as long as the fragment and is attached to each new RecyclerView.
     */
    private val adapter = DivisionAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.page_division_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.division_recycler).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.division_recycler).adapter = adapter
        setupRefreshLayout(requireView().findViewById(R.id.division_refresh))
        // Tied to viewLifecycleOwner, since updateData calls requireView and needs a live view.
        Divisions.divisionUpdateEvent.addListener(viewLifecycleOwner) { updateData() }
        updateData()
    }

    private fun updateData() {
        // Assigning items calls notifyDataSetChanged through the adapter's setter.
        adapter.items = Divisions.getDivisionMetas().objects()
        requireView().findViewById<View>(R.id.division_no_results).setVisibleIf(adapter.items.isEmpty())
    }

    override fun applyWindowInsets(insets: Rect) {
        view?.setPadding(insets)
    }

    private inner class DivisionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items = emptyList<KJsonObject>()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.page_division_list_item, parent, false)
            val holder = object : RecyclerView.ViewHolder(view) {}
            view.setOnClickListener {
                // The position is read at click time, not when the holder is made, because a
                // holder is reused for different rows; NO_POSITION means the row no longer has a
                // place in the data, and the click is dropped.
                val position = holder.adapterPosition
                // Nothing opens unless the hosting activity is a DivisionActivity.
                if (position != RecyclerView.NO_POSITION)
                    (activity as? DivisionActivity)?.openDivision(items[position].optInt("division_id"))
            }
            return holder
        }

        override fun getItemCount() = items.size

        /**
         * The item layout's root must be a TextView, which shows the meta's name.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = items[position].optString("name")
        }
    }
}
