/*
 * Shows 24 fixed sticker drawables as square cells in a grid and reports taps through
 * onItemClickListener. Each cell is an image view built in code and bound to one drawable
 * resource. That resource id also serves as the cell's stable item id.
 */
package com.evririo.projects.page.safie.editor

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.evririo.kutils.extention.dp

import mobile.nl.appstudio.bamsafety.R

class StickerAdapter(
    private val gridSize: Int
) : RecyclerView.Adapter<StickerAdapter.StickerViewHolder>() {

    /**
     * Called with the tapped cell and its drawable resource id, not its position. The returned
     * Boolean is not used here.
     */
    var onItemClickListener: ((View, Int) -> Boolean)? = null

    private val items: List<Int> = listOf(
        R.drawable.safie_sticker_01,
        R.drawable.safie_sticker_02,
        R.drawable.safie_sticker_03,
        R.drawable.safie_sticker_04,
        R.drawable.safie_sticker_05,
        R.drawable.safie_sticker_06,
        R.drawable.safie_sticker_07,
        R.drawable.safie_sticker_08,
        R.drawable.safie_sticker_09,
        R.drawable.safie_sticker_10,
        R.drawable.safie_sticker_11,
        R.drawable.safie_sticker_12,
        R.drawable.safie_sticker_13,
        R.drawable.safie_sticker_14,
        R.drawable.safie_sticker_15,
        R.drawable.safie_sticker_16,
        R.drawable.safie_sticker_17,
        R.drawable.safie_sticker_18,
        R.drawable.safie_sticker_19,
        R.drawable.safie_sticker_20,
        R.drawable.safie_sticker_21,
        R.drawable.safie_sticker_22,
        R.drawable.safie_sticker_23,
        R.drawable.safie_sticker_24
    )

    init {
        // Stable ids come from getItemId, which returns the resource id; the ids are unique
        // because each list entry is a different drawable.
        this.setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerAdapter.StickerViewHolder {
        val view = AppCompatImageView(parent.context)
        view.adjustViewBounds = true
        // Cells are gridSize pixels square with 16dp padding on each side, leaving gridSize minus
        // 32dp for the sticker.
        view.layoutParams = ViewGroup.LayoutParams(
            gridSize, gridSize
        )
        view.setPadding(dp(16), dp(16), dp(16), dp(16))

        return StickerViewHolder(view)
    }

    override fun onBindViewHolder(holder: StickerAdapter.StickerViewHolder, position: Int) {
        holder.bind( items[position] )
        // The listener is read at tap time, so one assigned after binding still applies. The
        // position is captured at bind time, which holds because the list never changes.
        holder.itemView.setOnClickListener {

            onItemClickListener?.let {
                it.invoke(holder.itemView, items[position])
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return items[position].toLong()
    }

    class StickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(res: Int) {
            (itemView as ImageView).setImageResource(res)
        }
    }

}
