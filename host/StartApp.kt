/*
 * The start command's host (README): runs the app in Robolectric as a device would. Host plays the
 * platform's part, shared with the tests: it creates PlayerService and binds it as the system does
 * for a MediaController, and points the app at the release stand-in (stubs/), whose key the JVM
 * trusts. StartApp serves stubs/release, or the folder named by -Dtracks=DIR, starts the service
 * and MainActivity, waits for the catalog and prints the screen's texts.
 */
package pl.dorrizo.player

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.media3.session.MediaLibraryService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import pl.dorrizo.player.stubs.ReleaseServer

object Host {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Creates PlayerService and hands its binder to bindService, as the system would. */
    fun startService(): ServiceController<PlayerService> {
        val service = Robolectric.buildService(PlayerService::class.java).create()
        val binder = service.get().onBind(Intent(MediaLibraryService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlayerService::class.java), binder)
        return service
    }

    /** Serves the folder as the release and points TrackCatalog at it. */
    fun serveRelease(folder: File = File("stubs/release")): ReleaseServer {
        val server = ReleaseServer(folder)
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory())
        System.setProperty(TrackCatalog.RELEASE_URL_PROPERTY, server.releaseUrl)
        return server
    }

    /** Moves the main looper and its clock on in small steps, letting real threads run between. */
    fun pumpUntil(timeoutMs: Long = 20_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
        return true
    }

    fun texts(screen: SemanticsNodeInteractionsProvider): List<String> =
        screen.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    fun shows(screen: SemanticsNodeInteractionsProvider, text: String) = texts(screen).any { it.contains(text) }
}

/** Runs the block with the release stand-in and a started PlayerService, and stops both after it. */
fun serving(folder: File = File("stubs/release"), block: (PlayerService) -> Unit) {
    Host.serveRelease(folder).use {
        val service = Host.startService()
        try {
            block(service.get())
        } finally {
            service.destroy()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val screen = createEmptyComposeRule()

    @Test
    fun start() {
        serving(File(System.getProperty("tracks", "stubs/release"))) {
            ActivityScenario.launch(MainActivity::class.java).use {
                Host.pumpUntil { !Host.shows(screen, "Ładowanie") && Host.shows(screen, "Na liście") }
                println("Ekran:\n" + Host.texts(screen).joinToString("\n"))
            }
        }
    }
}
