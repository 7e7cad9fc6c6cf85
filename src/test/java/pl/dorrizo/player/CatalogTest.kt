/*
 * Checks TrackCatalog in two ways: on screen through onScreen, and directly against a local HTTP
 * server. answering points TrackCatalog.RELEASE_URL_PROPERTY at a one-reply HttpServer, and
 * failure wraps it to capture the IllegalStateException message that TrackCatalog.load throws.
 * Both work because the catalog reads its URL from that JVM-wide system property, so the property
 * must be set before anything loads.
 */
package pl.dorrizo.player

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    @get:Rule
    val screen = createEmptyComposeRule()

    @Test
    fun catalogListsTheReleasesMp3sWithReadableTitles() = onScreen(screen) {
        // The release count and the listed count both read 3, so every MP3 in stubs/release passes
        // the catalog's filter, and each row shows a title that readableTitle derives from the
        // filename.
        assertTrue(Host.shows(screen, "Utwory w wydaniu: 3"))
        assertTrue(Host.shows(screen, "Na liście: 3"))
        listOf("Traktor - Polka", "Kombajn - Zniwa", "Orka - Pole").forEach { assertTrue(it, Host.shows(screen, it)) }
        assertFalse(Host.shows(screen, "opis"))
    }

    @Test
    fun searchFiltersRowsByTitleIgnoringCase() = onScreen(screen) {
        // The mixed-case query still matches "Kombajn - Zniwa", so the filter ignores case; the
        // count is pumped for because the filtered list recomposes on the main looper.
        screen.onNode(hasSetTextAction()).performTextInput("kOMBAJN")
        assertTrue(Host.pumpUntil { Host.shows(screen, "Na liście: 1") })
        assertTrue(Host.shows(screen, "Kombajn - Zniwa"))
        assertFalse(Host.shows(screen, "Orka - Pole"))
    }

    @Test
    fun failedLoadShowsItsErrorAndTheEmptyState() = serving(File("stubs/release")) {
        // Appending "/missing" to the URL that serving just set makes the served release answer
        // with the 404 that the expected message names. This has to happen after serving and
        // before the activity launches, because loading starts with the activity.
        System.setProperty(TrackCatalog.RELEASE_URL_PROPERTY, System.getProperty(TrackCatalog.RELEASE_URL_PROPERTY) + "/missing")
        ActivityScenario.launch(MainActivity::class.java).use {
            assertTrue(Host.pumpUntil { Host.shows(screen, "Brak utworów: GitHub zwrócił HTTP 404") })
            assertTrue(Host.shows(screen, "Na liście: 0"))
        }
    }

    /**
     * Binding port 0 lets the OS pick a free port, which is read back from server.address. The "/"
     * context answers every path with the same status and body, so the "/release" suffix in the
     * URL is never checked.
     */
    private fun answering(status: Int, body: String, block: () -> Unit) {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        System.setProperty(TrackCatalog.RELEASE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}/release")
        try {
            block()
        } finally {
            // This runs in finally so that a failing assertion in the block does not leave the
            // server bound.
            server.stop(0)
        }
    }

    private fun failure(status: Int, body: String): String? {
        var message: String? = null
        // The message is carried out through a var because answering's block returns Unit;
        // assertThrows fails the test if load returns normally or throws another type.
        answering(status, body) { message = assertThrows(IllegalStateException::class.java) { TrackCatalog.load() }.message }
        return message
    }

    @Test
    fun catalogRules() {
        // Three distinct failures each give their own message: a non-200 status, a 200 body with
        // no assets array ("{}"), and an assets array that holds no MP3.
        assertEquals("GitHub zwrócił HTTP 503", failure(503, "{}"))
        assertEquals("GitHub nie zwrócił listy utworów", failure(200, "{}"))
        assertEquals(
            "Nie znaleziono plików MP3 w wydaniu GitHub",
            failure(200, """{"assets":[{"name":"a.txt","size":5,"browser_download_url":"https://h/a.txt"}]}"""),
        )
        // Each entry is built as ((name to url) to size) and destructured into (file, size). Only
        // two of the five survive: A.MP3 (the extension is matched ignoring case) and b.mp3. c.mp3
        // has an http URL, d.mp3 has size 0, and e.txt is not an MP3.
        val assets = listOf("b.mp3" to "https://h/b.mp3" to 10, "A.MP3" to "https://h/A.MP3" to 5, "c.mp3" to "http://h/c.mp3" to 5,
            "d.mp3" to "https://h/d.mp3" to 0, "e.txt" to "https://h/e.txt" to 5)
            .joinToString(",") { (file, size) -> """{"name":"${file.first}","size":$size,"browser_download_url":"${file.second}"}""" }
        answering(200, """{"assets":[$assets]}""") {
            val tracks = TrackCatalog.load()
            // The result is sorted: A.MP3 comes ahead of b.mp3 although b.mp3 is first in the
            // JSON.
            assertEquals(listOf("A.MP3", "b.mp3"), tracks.map { it.filename })
            // resumeIndex falls back to 0 for a null or unknown filename, and otherwise gives the
            // match's index in the loaded list.
            assertEquals(0, TrackCatalog.resumeIndex(tracks, null))
            assertEquals(0, TrackCatalog.resumeIndex(tracks, "gone.mp3"))
            assertEquals(1, TrackCatalog.resumeIndex(tracks, "b.mp3"))
        }
        // Splitting on ".-." gives Mix, DJ, Artist and Song, and the title keeps the last two;
        // with only two parts, only the last is kept. Underscores become spaces after the leading
        // number, and a name with nothing after its number gets the fixed fallback title.
        assertEquals("Artist - Song", TrackCatalog.readableTitle("01.Mix.-.DJ.-.Artist.-.Song.mp3"))
        assertEquals("Song", TrackCatalog.readableTitle("02.Artist.-.Song.mp3"))
        assertEquals("Single Name", TrackCatalog.readableTitle("03_Single_Name.mp3"))
        assertEquals("Nieznany utwór", TrackCatalog.readableTitle("04.mp3"))
    }
}
