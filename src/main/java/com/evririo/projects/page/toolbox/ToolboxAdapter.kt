/*
 * Lists the toolbox JSON entries of one level and reports taps with the tapped entry's JSON.
 * setData must run before the list is laid out, because rawData is lateinit and getItemCount reads
 * it. Each row's click listener is attached once when the row is created, and it finds its entry
 * through the position that onBindViewHolder last stored in the view's tag.
 */
package com.evririo.projects.page.toolbox

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evririo.kutils.json.KJsonObject
import mobile.nl.appstudio.bamsafety.R

class ToolboxAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var onItemClickListener: ((KJsonObject) -> Unit)? = null
    private lateinit var rawData: List<KJsonObject>
    private var languageId : Int = 0

    /**
     * Replaces the whole list and language, then redraws every row.
     */
    fun setData(data: List<KJsonObject>, languageId: Int){
        rawData = data
        this.languageId = languageId
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.page_toolbox_item, parent, false)
        view.setOnClickListener {
            // The tag is the adapter position from the latest bind, so a recycled row always
            // resolves to the entry it currently shows.
            onItemClickListener?.invoke(rawData[view.tag as Int])
        }
        return ToolboxPageViewHolder(view)
    }

    override fun getItemCount() = rawData.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int){
        holder.itemView.tag = position
        if (holder is ToolboxPageViewHolder)
            holder.bind(rawData[position], languageId)
    }
}
