/*
 * Exercises the mod screen under Robolectric against a local HTTP server on port 8000: first
 * display and navigation, the install, check and start cycle, and cancelling a download once the
 * screen is gone.
 */
package dev.calvemex.hooroon

import android.content.*
import com.sun.net.httpserver.HttpServer
import data.GAME
import dev.calvemex.hooroon.screen.mod.ModFragment
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class ModScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val modFile = File(app.filesDir, "squid.mcaddon")
    // Holds the server halfway through the response until a test releases it.
    private val release = CountDownLatch(1)
    private val server = HttpServer.create()

    // Waits for the title so the background load has finished before any test touches the screen.
    private val screen by lazy {
        (Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
            .supportFragmentManager.fragments[0].childFragmentManager.fragments[0] as ModFragment).also { until { it.binding.modTitle.text.isNotEmpty() } }
    }

    @After
    fun stopServer() = server.stop(0)

    private fun until(condition: () -> Boolean) {
        // Polls up to 500 times, sleeping 10 ms and running due main-looper tasks, so it allows
        // about five seconds before failing.
        repeat(500) { if (condition()) return; Thread.sleep(10); ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS) }
        fail()
    }

    private fun serve() = server.run { bind(InetSocketAddress(8000), 0); start(); createContext("/squid.mcaddon") {
        // Declares 20000 bytes but sends only 10000 before the latch, so the download sits at 50
        // percent while held.
        it.sendResponseHeaders(200, 20000)
        it.responseBody.run { write(ByteArray(10000)); release.await(5, TimeUnit.SECONDS); write(ByteArray(10000)) }
        it.close()
    } }

    private fun tap() = screen.binding.button.performClick()
    private fun shown() = with(screen.binding) { "${button.text} ${buttonMessage.text} ${percentText.text}" }

    @Test
    fun startShowsTheModAndItsPictureAndBackLeaves() = with(screen.binding) {
        val texts = "${modTitle.text}\n${modDescription.text}${button.text}\n${buttonMessage.text}"
        println(texts)
        assertEquals("Squid Challenge Map\nSix games, one winner\nPlay with friends.\nInstall\ntap to install", texts)
        assertTrue(buttonMessage.isShown)
        modForeground.performClick()
        assertEquals("http://localhost:8000/image.png", shadowOf(screen.activity).nextStartedActivity.dataString)
        backButton.performClick()
        assertTrue(screen.requireActivity().isFinishing)
    }

    @Test
    fun installFailsThenDownloadsThenChecksThenStarts() {
        tap()
        // Before the server starts the download fails, so the button returns to Install at 0
        // percent.
        until { shown() == "Install tap to install 0%" }
        assertFalse(modFile.exists())
        serve()
        tap()
        assertEquals("Install wait please 0%", shown())
        release.countDown()
        until { shown() == "Check tap to check 100%" }
        val game = ComponentName(GAME, "Main")
        // Registering a launcher activity makes the GAME package launchable for the status check.
        shadowOf(app.packageManager).apply { addActivityIfNotPresent(game) }
            .addIntentFilterForActivity(game, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        tap()
        assertEquals("Start tap to start 100%", shown())
        tap()
        val intent = shadowOf(screen.activity).nextStartedActivity
        // The flags value 1 is FLAG_GRANT_READ_URI_PERMISSION.
        assertEquals("$GAME content://pocket.edition.squid.game.files/mods/squid.mcaddon 1", "${intent.`package`} ${intent.data} ${intent.flags}")
    }

    @Test
    fun lateProgressStopsTheDownload() {
        serve()
        tap()
        screen.parentFragmentManager.beginTransaction().remove(screen).commitNow()
        // A progress update reaching the removed fragment is expected to stop the download,
        // leaving neither the file nor its .part file.
        screen.showProgress(50)
        release.countDown()
        Thread.sleep(500)
        assertFalse(modFile.exists() || File("$modFile.part").exists())
    }
}
