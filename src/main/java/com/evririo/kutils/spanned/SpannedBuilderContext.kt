package com.evririo.kutils.spanned

import android.text.SpannableStringBuilder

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

}
