package pt.aldalor.talhodaesquina

import backoffice.BackOfficeServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private lateinit var server: BackOfficeServer

    @Before
    fun start() {
        server = startBackOffice()
    }

    @After
    fun stop() = server.stop()

    @Test
    fun firstLaunchDownloadsAndShowsHome() {
        val main = launchToMain()
        waitUntil("categories and take-away") { main.texts().containsAll(listOf("Menu", "Pratos do dia", "Pão e manteiga")) }
        // the highlights slider shows the first of today's highlights
        assertTrue(main.texts().containsAll(listOf("Chouriço assado", "6.5€/un")))
    }
}
