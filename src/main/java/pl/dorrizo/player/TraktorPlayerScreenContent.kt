/*
 * Binds a player screen's Compose state to a media session controller and to stored preferences.
 * The caller hands in state holders, and every change made here goes back to them. Content passes
 * current values into PlayerControls and supplies its handlers. Toggles update state, save a
 * preference and forward a custom session command, while Bass Boost waits for the session to
 * confirm. Scrubbing keeps a separate slider position until release, then seeks the controller.
 */
package pl.dorrizo.player

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult

internal class TraktorPlayerScreenContent(
    private val currentTrack: Track?,
    private val controller: MediaController?,
    private val prefs: SharedPreferences,
    private val context: Context,
    isPlayingState: MutableState<Boolean>,
    scrubbingState: MutableState<Boolean>,
    scrubPositionState: MutableFloatState,
    positionMsState: MutableState<Long>,
    durationMsState: MutableState<Long>,
    shuffleState: MutableState<Boolean>,
    bassState: MutableState<Boolean>,
    autoNextState: MutableState<Boolean>,
    autoBluetoothState: MutableState<Boolean>,
    outputLabelState: MutableState<String>,
    playbackErrorState: MutableState<String?>,
    tracksState: MutableState<List<Track>>,
    currentIndexState: MutableState<Int>
) {
    /**
     * Each delegated property reads and writes the value of the state holder passed in, not a
     * copy.
     */
    private var isPlaying by isPlayingState
    private var scrubbing by scrubbingState
    private var scrubPosition by scrubPositionState
    // While scrubbing, the slider position is shown instead of the playback position.
    private val displayPosition get() = if (scrubbing) scrubPosition.toLong() else positionMs
    private var positionMs by positionMsState
    private var durationMs by durationMsState
    private var shuffle by shuffleState
    private var bass by bassState
    private var autoNext by autoNextState
    private var autoBluetooth by autoBluetoothState
    private var outputLabel by outputLabelState
    private var playbackError by playbackErrorState
    private var tracks by tracksState
    private var currentIndex by currentIndexState

    @Composable
    fun Content() {
        PlayerControls(
            track = currentTrack,
            controller = controller,
            isPlaying = isPlaying,
            positionMs = displayPosition,
            durationMs = durationMs,
            shuffle = shuffle,
            bass = bass,
            autoNext = autoNext,
            autoBluetooth = autoBluetooth,
            outputLabel = outputLabel,
            onShuffle = remember(controller, prefs) {
                {
                    // Flips the flag first, then applies the new value to the controller when it
                    // exists and stores it under the shuffle key; with no controller only the
                    // screen state and preference change.
                    shuffle = !shuffle
                    controller?.shuffleModeEnabled = shuffle
                    prefs.edit().putBoolean("shuffle", shuffle).apply()
                }
            },
            onBass = remember(controller, prefs, context) {
                {
                    // The new value is only requested here; bass stays unchanged until the session
                    // answers.
                    val requested = !bass
                    val future = controller?.sendCustomCommand(
                        SessionCommand("pl.dorrizo.player.SET_BASS", Bundle.EMPTY),
                        Bundle().apply { putBoolean("bass", requested) }
                    )
                    // A null future means there is no controller, so nothing is sent and an error
                    // message is shown instead.
                    if (future == null) {
                        playbackError = "Odtwarzacz nie jest gotowy"
                    } else {
                        // The listener runs on the main executor, so the state writes below happen
                        // on the main thread, and get() is reached only after the future has
                        // completed.
                        future.addListener(
                            {
                                try {
                                    if (future.get().resultCode == SessionResult.RESULT_SUCCESS) {
                                        bass = requested
                                        prefs.edit().putBoolean("bass", bass).apply()
                                        playbackError = null
                                    } else {
                                        // Any result other than success turns bass off rather than
                                        // restoring the old value, and the preference is not
                                        // written.
                                        bass = false
                                        playbackError = "Bass Boost nie jest obsługiwany przez to urządzenie"
                                    }
                                } catch (_: Exception) {
                                    bass = false
                                    playbackError = "Nie udało się zmienić Bass Boost"
                                }
                            },
                            ContextCompat.getMainExecutor(context)
                        )
                    }
                }
            },
            onAutoNext = remember(prefs, controller) {
                {
                    // Unlike Bass Boost, the flag is flipped and saved before the command is sent,
                    // and the command's result is not checked.
                    autoNext = !autoNext
                    prefs.edit().putBoolean("auto_next", autoNext).apply()
                    controller?.sendCustomCommand(
                        SessionCommand("pl.dorrizo.player.SET_AUTO_NEXT", Bundle.EMPTY),
                        Bundle().apply { putBoolean("auto_next", autoNext) }
                    )
                }
            },
            onAutoBluetooth = remember(prefs, controller) {
                {
                    // The new value is held in a local so the saved preference and the command
                    // carry the same value.
                    val enabled = !autoBluetooth
                    autoBluetooth = enabled
                    prefs.edit().putBoolean("auto_bluetooth", enabled).apply()
                    controller?.sendCustomCommand(
                        SessionCommand("pl.dorrizo.player.SET_AUTO_BLUETOOTH", Bundle.EMPTY),
                        Bundle().apply { putBoolean("auto_bluetooth", enabled) }
                    )
                }
            },
            onRandom = remember(controller) {
                {
                    // For example, with three tracks and currentIndex 1 the candidates are 0 and
                    // 2; with one track at index 0 the filter leaves nothing, so index 0 is picked
                    // again.
                    val indices = tracks.indices
                    if (indices.any()) {
                        // Prefer any track other than the current one; fall back to all tracks.
                        val candidates = indices.filter { it != currentIndex }.ifEmpty { indices.toList() }
                        // Seeks to the default position of the chosen item, then starts playback;
                        // both do nothing without a controller.
                        controller?.seekToDefaultPosition(candidates.random())
                        controller?.play()
                    }
                }
            },
            onScrubStart = remember {
                {
                    scrubbing = true
                    // Starting from the current playback position keeps the displayed position
                    // from jumping when the drag begins.
                    scrubPosition = positionMs.toFloat()
                }
            },
            onScrub = remember {
                { scrubPosition = it }
            },
            onScrubEnd = remember(controller) {
                {
                    // The float is truncated to whole milliseconds; positionMs gets the same value
                    // before scrubbing is cleared, so displayPosition switches to the chosen point
                    // instead of the old position.
                    controller?.seekTo(scrubPosition.toLong())
                    positionMs = scrubPosition.toLong()
                    scrubbing = false
                }
            }
        )
    }
}
