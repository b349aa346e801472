package com.evririo.projects.data

/** A division and a content id inside it, e.g. the target of a notification. */
open class ContentItem(val divisionId: Int, val contentId: Int)
