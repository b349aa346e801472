/*
 * Event reporting whether a division update finished successfully.
 */
package com.evririo.projects.data

data class DivisionUpdateEvent(val success: Boolean)
