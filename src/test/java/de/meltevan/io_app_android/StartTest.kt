package de.meltevan.io_app_android

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /** The README's example: served client, played page, the button's tap reaching the page. */
    @Test
    fun exampleRendersThePageAndThePressReachesIt() {
        Start().run()
        assertTrue(Player.find("Hello from the example") != null)
        assertTrue(Player.calls.contains("nativeEventTrigger(3, 'onClick', null)"))
        assertTrue(Player.server!!.requests.any { it.startsWith("/Do/GetClientArchive") })
    }
}
