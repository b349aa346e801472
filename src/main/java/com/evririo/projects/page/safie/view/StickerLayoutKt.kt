@file:JvmName("StickerLayoutKt")

package com.evririo.projects.page.safie.view

import android.view.MotionEvent
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Returns the angle in degrees of the line between the first two pointers.
 */
fun MotionEvent.getAngle(): Float {
    val vertex = getY(0)
    val pivot = getX(0)
    // With fewer than two pointers the angle is 0.
    return if (pointerCount < 2) {
        0f
    } else {
        val dx = (getX(1) - pivot).toDouble()
        val dy = (getY(1) - vertex).toDouble()
        // Radians times 180, divided by pi below, gives degrees in the range -180..180.
        val rad = atan2(dy, dx).toFloat() * 180
        (rad / Math.PI).toFloat()
    }
}

/**
 * Returns the distance between the first two pointers.
 */
fun MotionEvent.getDistance(): Float {
    val x = getY(0)
    val y = getX(0)
    return if (pointerCount < 2) 0f else hypot((getX(1) - y).toDouble(), (getY(1) - x).toDouble()).toFloat()
}
