/*
 * The application object. In onCreate it publishes itself and its content folder through companion
 * fields, registers for activity callbacks and calls Divisions.restoreMeta. It tracks the
 * background flag from memory-trim and resume callbacks.
 */
package com.evririo.projects

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.os.Bundle
import com.evririo.projects.data.Divisions
import java.io.File

class ProjectApp : Application(), Application.ActivityLifecycleCallbacks {

    companion object {
        /**
         * Set in onCreate; reading either field before that throws.
         */
        lateinit var INSTANCE: ProjectApp
        lateinit var contentDir: File
    }

    /** True once the UI is hidden, false again when an activity resumes. */
    var isInBackground = false
        private set

    override fun onCreate() {
        super.onCreate()
        INSTANCE = this
        contentDir = File(filesDir, "content")
        registerActivityLifecycleCallbacks(this)
        Divisions.restoreMeta()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // TRIM_MEMORY_UI_HIDDEN and the higher levels mean that no UI is visible.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) isInBackground = true
    }

    override fun onActivityResumed(activity: Activity) {
        isInBackground = false
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
