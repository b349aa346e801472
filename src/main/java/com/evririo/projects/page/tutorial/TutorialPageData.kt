/*
 * Holds one tutorial page's title, text and icon strings, and lets Android pass it between
 * components by flattening it into a Parcel.
 */
package com.evririo.projects.page.tutorial

import android.os.Parcel
import android.os.Parcelable

data class TutorialPageData(val title: String, val text: String, val icon: String): Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(title)
            writeString(text)
            writeString(icon)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TutorialPageData> {
            override fun createFromParcel(parcel: Parcel) = with(parcel) {
                // Fields are read back in the same order writeToParcel wrote them; a null string
                // read from the parcel throws here.
                TutorialPageData(readString()!!, readString()!!, readString()!!)
            }

            override fun newArray(size: Int) = arrayOfNulls<TutorialPageData>(size)
        }
    }
}
