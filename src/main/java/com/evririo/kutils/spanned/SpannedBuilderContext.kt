package com.evririo.kutils.spanned

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan

/**
 * This is an inner DSL context used to append
 * text and symbols to a [SpannableStringBuilder].
 */
 class SpannedBuilderContext(text: CharSequence) {

    /**
     * Seeded with text; append and newline only ever add to its end.
     */
    val builder = SpannableStringBuilder(text)

     fun append(text: CharSequence) {
        builder.append(text)
    }

     fun newline() {
        builder.append("\n")
    }

    /** The block's text, or what it appends, is added with the span. */
    fun size(proportion: Float, block: SpannedBuilderContext.() -> Any?) = style(RelativeSizeSpan(proportion), block)

    fun bold(block: SpannedBuilderContext.() -> Any?) = style(StyleSpan(Typeface.BOLD), block)

    private fun style(span: Any, block: SpannedBuilderContext.() -> Any?) {
        val inner = SpannedBuilderContext("")
        (inner.block() as? CharSequence)?.let { inner.append(it) }
        builder.append(inner.builder, span, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

}
