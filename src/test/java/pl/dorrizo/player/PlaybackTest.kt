/*
 * Tests the screen's transport buttons, the seek and volume sliders, the shuffle and random chips,
 * the queue tab, restoring saved state and the error card. Each test opens the screen through
 * onScreen on a served catalog and checks the result against PlayerService's player. Two tests run
 * the service twice to show that shuffle and volume survive a restart through preferences.
 */
package pl.dorrizo.player

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule
    val screen = createEmptyComposeRule()

    private fun press(description: String) = screen.onNodeWithContentDescription(description).performClick()

    private val isSlider = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)

    /**
     * The two sliders are told apart by whether a sibling shows the "Głośność" label; onNode fails
     * if more than one node matches.
     */
    private fun seekBar() = screen.onNode(isSlider and !hasAnySibling(hasText("Głośność")))

    private fun volumeSlider() = screen.onNode(isSlider and hasAnySibling(hasText("Głośność")))

    @Test
    fun tappingARowPlaysItsTrack() = onScreen(screen) { service ->
        screen.tap("Orka - Pole")
        // Tapping the third row plays index 2. The row's merged text then gains "Odtwarzane", the
        // status line shows "Streaming · ", and the play button's description becomes "Pauza".
        assertTrue(Host.pumpUntil { service.player.isPlaying && service.player.currentMediaItemIndex == 2 })
        assertTrue(Host.pumpUntil { Host.shows(screen, "Odtwarzane") })
        screen.onNode(hasText("Orka - Pole") and hasClickAction()).assert(hasText("Odtwarzane", substring = true))
        assertTrue(Host.shows(screen, "Streaming · "))
        screen.onNodeWithContentDescription("Pauza").assertExists()
    }

    @Test
    fun transportActsOnThePlayer() = onScreen(screen) { service ->
        val player = service.player
        press("Odtwórz")
        assertTrue(Host.pumpUntil { player.isPlaying })
        press("Następny utwór")
        assertTrue(Host.pumpUntil { player.currentMediaItemIndex == 1 })
        press("Poprzedni utwór")
        // Going back from index 1 lands on index 0 and keeps playing.
        assertTrue(Host.pumpUntil { player.currentMediaItemIndex == 0 && player.isPlaying })
        press("Pauza")
        assertTrue(Host.pumpUntil { !player.playWhenReady })
        assertTrue(Host.shows(screen, "0:02"))
    }

    @Test
    fun sliderShowsThePositionAndSeeks() = onScreen(screen) { service ->
        assertTrue(Host.pumpUntil { Host.shows(screen, "0:02") })
        // Robolectric delivers no slider drags, so the slider is set as accessibility services do.
        seekBar().performSemanticsAction(SemanticsActions.SetProgress) { it(1_100f) }
        // The progress value is taken as milliseconds. The check allows up to 1500 ms because
        // playback goes on after the seek, and the screen then shows 0:01.
        assertTrue(Host.pumpUntil { service.player.currentPosition in 1_100..1_500 && Host.shows(screen, "0:01") })
    }

    @Test
    fun shuffleIsKeptAcrossARestartAndRandomPicksAnotherTrack() {
        // First run: the shuffle chip turns shuffle on, and the random chip starts a track other
        // than index 0.
        onScreen(screen) { service ->
            screen.tap("Tasuj")
            assertTrue(Host.pumpUntil { service.player.shuffleModeEnabled })
            screen.tap("Losuj")
            assertTrue(Host.pumpUntil { service.player.isPlaying && service.player.currentMediaItemIndex != 0 })
        }
        // After a restart the catalog comes slowly, so the controller is connected before it.
        serving { service ->
            val release = URL(System.getProperty(TrackCatalog.RELEASE_URL_PROPERTY)).readBytes()
            // Second run: the release bytes are fetched from the served URL (its TLS is accepted
            // through the socket factory serving installed) and re-served 1.5 s late. This way
            // MainActivity's controller connects before the catalog arrives, and shuffle must
            // still be applied once the items come in.
            val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            slow.createContext("/") { exchange ->
                Thread.sleep(1_500)
                exchange.sendResponseHeaders(200, release.size.toLong())
                exchange.responseBody.use { it.write(release) }
            }
            slow.start()
            System.setProperty(TrackCatalog.RELEASE_URL_PROPERTY, "http://127.0.0.1:${slow.address.port}/release")
            ActivityScenario.launch(MainActivity::class.java).use {
                assertTrue(Host.pumpUntil { Host.shows(screen, "Utwory w wydaniu") && service.player.mediaItemCount > 0 })
                assertTrue(service.player.shuffleModeEnabled)
            }
            slow.stop(0)
        }
    }

    @Test
    fun volumeIsSetOnTheControllerAndKeptAcrossARestart() {
        onScreen(screen) { service ->
            volumeSlider().performSemanticsAction(SemanticsActions.SetProgress) { it(0.4f) }
            // A volume of 0.4 on the slider reaches the player as 0.4; the next run reads it back
            // from preferences and shows it as 40%.
            assertTrue(Host.pumpUntil { service.player.volume == 0.4f })
        }
        onScreen(screen) { service -> assertTrue(Host.pumpUntil { service.player.volume == 0.4f && Host.shows(screen, "40%") }) }
    }

    @Test
    fun queueTabListsWhatPlaysNext() = onScreen(screen) {
        screen.tap("Kolejka")
        // From index 0 of three tracks, two wait in the queue, and the playing track has no
        // clickable row there. After a skip one is left, and the tracks tab still lists all three.
        assertTrue(Host.pumpUntil { Host.shows(screen, "W kolejce: 2") })
        assertTrue(screen.onAllNodes(hasText("Traktor - Polka") and hasClickAction()).fetchSemanticsNodes().isEmpty())
        press("Następny utwór")
        assertTrue(Host.pumpUntil { Host.shows(screen, "W kolejce: 1") })
        screen.tap("Utwory")
        assertTrue(Host.pumpUntil { Host.shows(screen, "Na liście: 3") })
    }

    @Test
    fun savedTrackAndPositionAreRestoredPreparedNotPlaying() {
        // With a saved track and position, the player comes up READY at index 1, at or past 1200
        // ms, and paused. An unknown saved name falls back to index 0 at position 0.
        prefs.edit().putString(PlayerService.KEY_TRACK, "02.Mix.-.DJ.-.Kombajn.-.Zniwa.mp3").putLong(PlayerService.KEY_POSITION, 1_200).commit()
        onScreen(screen) { service ->
            val player = service.player
            assertTrue(Host.pumpUntil { player.playbackState == Player.STATE_READY })
            assertEquals(1, player.currentMediaItemIndex)
            assertTrue(player.currentPosition >= 1_200)
            assertFalse(player.playWhenReady)
        }
        prefs.edit().putString(PlayerService.KEY_TRACK, "gone.mp3").commit()
        onScreen(screen) { service ->
            assertEquals(0, service.player.currentMediaItemIndex)
            assertEquals(0, service.player.currentPosition)
        }
    }

    @Test
    fun playbackErrorShowsInTheErrorCard() {
        // The copy gets a text file with an .mp3 name, so the catalog lists it but playback fails,
        // and the player's error message must appear on screen.
        val folder = Files.createTempDirectory("release").toFile()
        File("stubs/release").listFiles()!!.forEach { it.copyTo(File(folder, it.name)) }
        File(folder, "04.Mix.-.DJ.-.Zepsuty.-.Plik.mp3").writeText("to nie jest plik MP3")
        onScreen(screen, folder) { service ->
            screen.tap("Zepsuty - Plik")
            assertTrue(Host.pumpUntil { service.player.playerError != null })
            val message = service.player.playerError!!.message!!
            assertTrue(Host.pumpUntil { Host.shows(screen, message) })
        }
    }
}
