/*
 * Binds one toolbox row, showing an optional image loaded asynchronously from a local file path
 * and a title picked for the given language. bind stores the entry and language before
 * getTitleFromJson reads them.
 */
package com.evririo.projects.page.toolbox

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evririo.kutils.json.KJsonObject
import com.evririo.kutils.json.optArray
import com.evririo.kutils.json.optInt
import com.evririo.kutils.json.optString
import com.evririo.projects.data.AppData
import com.evririo.projects.util.setImageAsync
import mobile.nl.appstudio.bamsafety.R

class ToolboxPageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val image: ImageView = itemView.findViewById(R.id.toolbox_image)
    private val textView: TextView = itemView.findViewById(R.id.toolbox_item_title)

    private lateinit var cellData: KJsonObject
    private var languageId: Int = 0


    fun bind(json: KJsonObject, languageId: Int){
        cellData = json
        this.languageId = languageId
        val imagePath = AppData.getFilePath(json.optString("image"))
        // The raw "image" value is checked, not the resolved path; GONE lets the title take the
        // freed space.
        if (json.optString("image") == ""){
            image.visibility = View.GONE
        } else {
            image.visibility = View.VISIBLE
            image.setImageAsync(imagePath)
        }
        textView.text = getTitleFromJson()
    }

    /**
     * The first "lang_titles" entry whose language_id matches wins. Worked example: with
     * languageId 2 and an entry that has language_id 2 and title "X", the title is "X". With no
     * match, the top-level "title" is used, and if that is also missing, the literal "title".
     */
    private fun getTitleFromJson() : String {
        val languageArray = cellData.optArray("lang_titles")
        languageArray.forEach { languageObject ->
            if ((languageObject as KJsonObject).optInt("language_id", -1) == languageId)
                return languageObject.optString("title", "title")
        }
        return cellData.optString("title", "title")

    }
}
