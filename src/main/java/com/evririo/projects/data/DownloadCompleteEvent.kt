/*
 * Event reporting a download's success and whether it changed anything.
 */
package com.evririo.projects.data

data class DownloadCompleteEvent(val success: Boolean, val hasUpdated: Boolean)
