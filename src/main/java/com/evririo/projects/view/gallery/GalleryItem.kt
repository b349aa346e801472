/*
 * Holds an image file path and an optional display name; equality compares both.
 */
package com.evririo.projects.view.gallery

data class GalleryItem(val file: String, val name: String?)
