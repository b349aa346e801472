/*
 * Makes choosing the current position fire onItemSelected again, which the platform Spinner skips
 * when the position does not change. Both overloads follow the same rule.
 */
package com.evririo.projects.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSpinner

/** A Spinner that reports a selection again when the already selected position is chosen. */
class ReselectSpinner(context: Context, attrs: AttributeSet?) : AppCompatSpinner(context, attrs) {

    override fun setSelection(position: Int) {
        // Checked before super, which updates selectedItemPosition.
        val reselected = position == selectedItemPosition
        super.setSelection(position)
        if (reselected) onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId)
    }

    override fun setSelection(position: Int, animate: Boolean) {
        val reselected = position == selectedItemPosition
        super.setSelection(position, animate)
        if (reselected) onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId)
    }
}
