/*
 * Taps the chips and transport on screen and checks what PlayerService does in response: the
 * preferences it writes, its player's index and playWhenReady, and its bassBoost field, which is
 * read by reflection. Each test starts from onScreen or serving, so the three-track catalog is in
 * the player before any tap. addOutput and removeOutput report audio devices to the registered
 * callbacks, so the service reacts to a Bluetooth headset as if one had connected or gone.
 */
package pl.dorrizo.player

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.audiofx.BassBoost
import android.os.Handler
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.media3.exoplayer.ExoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ChipsTest {
    @get:Rule
    val screen = createEmptyComposeRule()

    /**
     * StrengthBassBoostShadow makes the effect report strength support. Without it, as in the next
     * test, the service shows the unsupported message, keeps the chip OFF and leaves KEY_BASS
     * false.
     */
    @Test
    @Config(shadows = [StrengthBassBoostShadow::class])
    fun bassChipEnablesTheServicesBassBoost() = onScreen(screen) { service ->
        screen.tap("Bass: OFF")
        // The label changes only after the service has applied the change, so it is pumped for
        // rather than read at once.
        assertTrue(Host.pumpUntil { Host.shows(screen, "Bass: ON") })
        assertTrue(prefs.getBoolean(PlayerService.KEY_BASS, false))
        val effect = ReflectionHelpers.getField<BassBoost>(service, "bassBoost")
        assertTrue(effect.enabled)
        // roundedStrength equal to BASS_STRENGTH shows that the service set its constant strength
        // on the effect.
        assertEquals(PlayerService.BASS_STRENGTH, effect.roundedStrength)
    }

    @Test
    fun bassChipShowsWhenTheEffectCannotSetStrength() = onScreen(screen) {
        screen.tap("Bass: OFF")
        assertTrue(Host.pumpUntil { Host.shows(screen, "Bass Boost nie jest obsługiwany przez to urządzenie") })
        assertTrue(Host.shows(screen, "Bass: OFF"))
        assertFalse(prefs.getBoolean(PlayerService.KEY_BASS, false))
    }

    @Test
    fun autoOffPausesAtTheNextTrackOnlyAfterAnAutomaticMove() = onScreen(screen) { service ->
        val player = service.player
        // Tapping the second row (index 1) and waiting for index 2 means the track plays to its
        // end and the player moves on by itself; with Auto on, playWhenReady stays true across
        // that move.
        screen.tap("Kombajn - Zniwa")
        assertTrue(Host.pumpUntil { player.currentMediaItemIndex == 2 })
        assertTrue("Auto on plays on", player.playWhenReady)
        screen.tap("Auto: ON")
        assertTrue(Host.pumpUntil { !prefs.getBoolean(PlayerService.KEY_AUTO_NEXT, true) })
        screen.tap("Traktor - Polka")
        assertTrue(Host.pumpUntil { player.isPlaying && player.currentMediaItemIndex == 0 })
        // The user's skip from 0 to 1 keeps playing. When track 1 ends, the move to 2 is
        // automatic, and with Auto off the player pauses there.
        screen.onNodeWithContentDescription("Następny utwór").performClick()
        assertTrue(Host.pumpUntil { player.currentMediaItemIndex == 1 })
        assertTrue("a skip is not paused", player.playWhenReady)
        assertTrue(Host.pumpUntil { player.currentMediaItemIndex == 2 })
        assertFalse("an automatic move is paused", player.playWhenReady)
    }

    @Test
    fun autoBluetoothResumesAfterAUserPlayWhenOn() = onScreen(screen) { service ->
        val player = service.player
        val audioManager = Host.app.getSystemService(AudioManager::class.java)
        fun playThenLoseFocus() {
            screen.tap("Traktor - Polka")
            assertTrue(Host.pumpUntil { player.isPlaying })
            // Another app takes the audio focus: the player pauses, not at the user's request.
            val request = shadowOf(audioManager).lastAudioFocusRequest.audioFocusRequest
            // The focus listener is called on ExoPlayer's playback looper, the thread the player
            // handles focus on. The resulting pause is not a user request, so auto-resume stays
            // armed for the next A2DP connection.
            Handler((player as ExoPlayer).playbackLooper).post { request.onAudioFocusChangeListener!!.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS) }
            assertTrue(Host.pumpUntil { !player.playWhenReady })
        }
        playThenLoseFocus()
        val headset = addOutput(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, 2)
        // Connecting an A2DP output resumes playback, and the route line on screen names
        // Bluetooth.
        assertTrue(Host.pumpUntil { player.isPlaying })
        assertTrue(Host.pumpUntil { Host.shows(screen, "Bluetooth · sterowanie systemu") })
        removeOutput(headset)

        // A user pause disarms auto-resume: a headset that connects and disconnects again does not
        // restart playback. pumpUntil with a false condition simply runs the loopers for 500 ms.
        screen.onNodeWithContentDescription("Pauza").performClick()
        assertTrue(Host.pumpUntil { !player.playWhenReady })
        removeOutput(addOutput(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, 2))
        Host.pumpUntil(500) { false }
        assertFalse("a user pause disarms", player.playWhenReady)

        // With the Auto BT chip turned off, even a focus-loss pause is not resumed when a headset
        // connects.
        screen.tap("Auto BT: ON")
        playThenLoseFocus()
        addOutput(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, 2)
        Host.pumpUntil(500) { false }
        assertFalse("Auto BT off", player.playWhenReady)
    }

    @Test
    fun autoBluetoothLoadsTheSavedTrackIntoAnEmptyPlayer() {
        // The preferences are committed before serving, so the service reads them when it starts.
        // No activity runs here: the Bluetooth connection alone loads the catalog into the empty
        // player at the saved track (index 1), seeks to at least 1000 ms and plays.
        prefs.edit().putString(PlayerService.KEY_TRACK, "02.Mix.-.DJ.-.Kombajn.-.Zniwa.mp3").putLong(PlayerService.KEY_POSITION, 1_000)
            .putBoolean(PlayerService.KEY_AUTO_RESUME_ARMED, true).commit()
        serving { service ->
            addOutput(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, 2)
            assertTrue(Host.pumpUntil { service.player.isPlaying })
            assertEquals(1, service.player.currentMediaItemIndex)
            assertTrue(service.player.currentPosition >= 1_000)
        }
    }
}
