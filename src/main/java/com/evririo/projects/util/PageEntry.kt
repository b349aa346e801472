package com.evririo.projects.util

import android.os.Bundle
import com.evririo.projects.page.BasePage

/** One history entry: enough to re-create its page, plus the page while it is kept. */
class PageEntry(val className: String, val arguments: Bundle?) {
    var page: BasePage? = null

    constructor(page: BasePage) : this(page.javaClass.name, page.arguments) {
        this.page = page
    }
}
