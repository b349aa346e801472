/*
 * Builds each tab as a vertical icon-and-label layout weighted to share the row equally. Taps go
 * through selectItem, which asks the listener and then restyles the tabs. Selection state lives in
 * the children, where selectVisually sets isSelected, alpha and label colour together. The bar
 * also takes the bottom system inset into its own height and padding.
 */
package com.evririo.projects.view.bottombar

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import mobile.nl.appstudio.bamsafety.R

/**
 * A row of tab items. Each item is a direct child whose id is its item id; the first item is
 * selected as soon as it is added, so a history restored after that wins.
 */
class BottomBarView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface OnItemClickListener {
        /**
         * Returning false leaves the visual selection unchanged.
         */
        fun onBottomBarItemClick(itemView: View?, itemId: Int): Boolean
    }

    private var listener: OnItemClickListener? = null

    init {
        orientation = HORIZONTAL
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    fun addItem(itemId: Int, titleResourceId: Int, icon: Int) =
            addItem(itemId, context.getString(titleResourceId), ContextCompat.getDrawable(context, icon))

    fun addItem(itemId: Int, title: String, icon: Drawable?) {
        val item = LinearLayout(context).apply {
            id = itemId
            orientation = VERTICAL
            gravity = Gravity.CENTER
            alpha = 0.6f
            addView(ImageView(context).apply { setImageDrawable(icon) }, LayoutParams(dp(24), dp(24)))
            addView(TextView(context).apply {
                text = title
                setSingleLine()
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setTextColor(ContextCompat.getColor(context, R.color.bottom_bar_item))
            })
            setOnClickListener { selectItem(itemId) }
        }
        addView(item, LayoutParams(0, resources.getDimensionPixelSize(R.dimen.bottom_bar_height), 1f))

        // The first item is selected as it is added, which reaches the listener. A listener set
        // afterwards misses that first selection.
        if (childCount == 1) selectItem(itemId)
    }

    /** Selects the item and reports it to the listener. */
    fun selectItem(id: Int) {
        // Ids that are not children are ignored.
        val item = findViewById<View>(id) ?: return
        // A null listener counts as accepting, since null != false.
        if (listener?.onBottomBarItemClick(item, id) != false)
            selectVisually(id)
    }

    /** Marks the item as selected without reporting it; other ids clear the selection. */
    fun selectVisually(id: Int) {
        for (i in 0 until childCount) {
            val item = getChildAt(i)
            item.isSelected = item.id == id
            // Child index 1 of an item is its label, added after the icon in addItem.
            item.alpha = if (item.isSelected) 1f else 0.6f
            ((item as? LinearLayout)?.getChildAt(1) as? TextView)?.setTextColor(ContextCompat.getColor(context,
                    if (item.isSelected) R.color.bottom_bar_item_selected else R.color.bottom_bar_item))
        }
    }

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        val bottom = insets.systemWindowInsetBottom
        // With a bar height of 112px and a 48px inset, the height becomes 112 + 48 = 160px. The
        // padding keeps the items above the inset.
        layoutParams.height = resources.getDimensionPixelSize(R.dimen.bottom_bar_height) + bottom
        setPadding(paddingLeft, paddingTop, paddingRight, bottom)
        requestLayout()
        // Consumes the bottom inset, so later views see 0 there.
        return insets.replaceSystemWindowInsets(insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                insets.systemWindowInsetRight, 0)
    }

    /**
     * Rounds to the nearest pixel: 24dp at density 2.625 is 63.
     */
    private fun dp(value: Int) = Math.round(value * resources.displayMetrics.density)
}
