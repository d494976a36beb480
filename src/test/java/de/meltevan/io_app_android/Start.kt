package de.meltevan.io_app_android

import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: serves a client folder with the server stand-in, launches MainActivity under
 * Robolectric and plays the page from a file (-Dplay=…, -Dclient=…), printing the screen and the
 * calls into the page after each step.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        Player.start(File(System.getProperty("client") ?: "example/client"))
        println("== started\n" + Player.screen())
        val steps = JSONArray(File(System.getProperty("play") ?: "example/play.json").readText())
        for (i in 0 until steps.length()) {
            Player.play(steps.getJSONObject(i))
            println("== step ${i + 1}: ${steps.getJSONObject(i).keys().asSequence().joinToString()}\n" + Player.screen())
        }
        Player.server?.stop()
    }
}
