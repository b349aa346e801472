package com.evririo.projects

import backend.Backend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start command (`mvn -Pstart test`): launches the app as its host would, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        Backend.start()
        AppHost.useWifi()
        AppHost.launch(DivisionActivity::class.java)
        AppHost.settle()
        val shot = File("target/start-screen.png")
        AppHost.screenshot(shot)
        println("Screen: ${AppHost.top.javaClass.simpleName}, screenshot: ${shot.absolutePath}")
        AppHost.visibleTexts().forEach { println("  $it") }
    }
}
