@file:JvmName("SafieCropFragmentKt")

package com.evririo.projects.page.safie.editor

import android.graphics.PointF
import android.view.MotionEvent

// Midpoint of the first two pointers, or the first pointer alone
fun MotionEvent.getFocusPoint(point: PointF) {

    point.x = this.x
    point.y = this.y

    // this.x is pointer 0, so adding half the gap gives the midpoint.
    if (pointerCount > 1) {
        point.x += (this.getX(1) - this.getX(0)) / 2f
        point.y += (this.getY(1) - this.getY(0)) / 2f
    }
}
