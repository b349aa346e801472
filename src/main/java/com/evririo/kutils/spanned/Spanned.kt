/*
 * Runs the block on a builder context made from text, then returns that context's builder.
 */
package com.evririo.kutils.spanned

import android.text.Spanned

fun spanned(text: CharSequence = "", block: SpannedBuilderContext.() -> Unit): Spanned =
    SpannedBuilderContext(text).apply(block).builder
