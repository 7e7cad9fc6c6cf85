/*
 * Builds the whole player screen in Compose on top of a Media3 MediaController and a
 * SharedPreferences file. At start it loads saved settings and the track catalog off the main
 * thread, then hands the catalog to the controller only if the controller is empty, resuming a
 * saved track and position. Controller state reaches the UI two ways: a Player.Listener, and a 350
 * ms poll that also refreshes the position. Every control writes to local state, the controller
 * and the preferences in one step. The Bluetooth label comes from an AudioDeviceCallback that
 * stays registered only while the screen is composed.
 */
package pl.dorrizo.player

import android.content.ComponentName
import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Shared palette for the player and chip colors; the green marks active chips and the play button.
 */
internal val SpotifyGreen = Color(0xFF1ED760)
private val PageBlack = Color(0xFF090B09)
internal val CardBlack = Color(0xFF171A17)
private val Muted = Color(0xFFA8ACA8)
private val ErrorRed = Color(0xFFFFB4AB)

/**
 * All player state lives in remembered variables here; child composables only receive values and
 * callbacks, so every change to the controller or preferences starts in this function.
 */
@Composable
fun TraktorPlayerScreen(context: Context, controller: MediaController?) {
    val tracksState = remember { mutableStateOf<List<Track>>(emptyList()) }
    var tracks by tracksState
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var search by remember { mutableStateOf("") }
    // Index into tracks, the catalog, not into the controller's playlist. It is -1 when the
    // controller's current mediaId matches no catalog filename, and currentTrack is then null.
    val currentIndexState = remember { mutableStateOf(-1) }
    var currentIndex by currentIndexState
    val isPlayingState = remember { mutableStateOf(false) }
    var isPlaying by isPlayingState
    val durationMsState = remember { mutableStateOf(0L) }
    var durationMs by durationMsState
    val positionMsState = remember { mutableStateOf(0L) }
    var positionMs by positionMsState
    val shuffleState = remember { mutableStateOf(false) }
    var shuffle by shuffleState
    val bassState = remember { mutableStateOf(false) }
    var bass by bassState
    val autoNextState = remember { mutableStateOf(true) }
    var autoNext by autoNextState
    val autoBluetoothState = remember { mutableStateOf(true) }
    var autoBluetooth by autoBluetoothState
    var volume by remember { mutableFloatStateOf(0.8f) }
    val showQueueState = remember { mutableStateOf(false) }
    var showQueue by showQueueState
    val playbackErrorState = remember { mutableStateOf<String?>(null) }
    var playbackError by playbackErrorState
    val outputLabelState = remember { mutableStateOf("Wyjście audio · Android") }
    var outputLabel by outputLabelState
    // While scrubbing is true the slider shows scrubPosition and the poll stops overwriting
    // positionMs, so a drag is not pulled back to the playing position every 350 ms.
    val scrubbingState = remember { mutableStateOf(false) }
    var scrubbing by scrubbingState
    val scrubPositionState = remember { mutableFloatStateOf(0f) }

    // Keyed on context, so the same preferences object is reused across recompositions.
    val preferences = remember(context) {
        context.getSharedPreferences("traktor_mix_player", Context.MODE_PRIVATE)
    }
    // Read once per preferences instance, so these hold the values saved before this composition
    // began, not later writes.
    val savedTrackFilename = remember(preferences) {
        preferences.getString("track", null)
    }
    val savedPosition = remember(preferences) {
        preferences.getLong("position", 0L)
    }

    // updateOutput runs once before the callback is registered so the label is correct at start.
    // onDispose unregisters the callback, so a new context never leaves an old registration
    // behind.
    DisposableEffect(context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Shows whether a Bluetooth output is currently connected.
        fun updateOutput() {
            val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            val bluetoothConnected = outputs.any { device ->
                device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                    device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                    device.type == AudioDeviceInfo.TYPE_BLE_HEADSET ||
                    device.type == AudioDeviceInfo.TYPE_BLE_SPEAKER
            }
            // A single matching output among all devices is enough. For example, a wired headset
            // plus an A2DP speaker still shows the Bluetooth label.
            outputLabel = if (bluetoothConnected) {
                "Bluetooth · sterowanie systemu"
            } else {
                "Głośnik / słuchawki · Android"
            }
        }

        val deviceCallback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                updateOutput()
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                updateOutput()
            }
        }
        updateOutput()
        audioManager.registerAudioDeviceCallback(deviceCallback, null)
        onDispose { audioManager.unregisterAudioDeviceCallback(deviceCallback) }
    }

    // Runs once per composition. Saved toggles and volume are applied first, so they are set
    // before the catalog arrives and the second effect copies shuffle and volume into the
    // controller.
    LaunchedEffect(Unit) {
        shuffle = preferences.getBoolean("shuffle", false)
        bass = preferences.getBoolean("bass", false)
        autoNext = preferences.getBoolean("auto_next", true)
        autoBluetooth = preferences.getBoolean("auto_bluetooth", true)
        volume = preferences.getFloat("volume", 0.8f)
        try {
            // Any exception leaves tracks empty and puts the message, or a fallback text, into
            // error for the header.
            tracks = withContext(Dispatchers.IO) { TrackCatalog.load() }
        } catch (exception: Exception) {
            error = exception.message ?: "Nie udało się połączyć z GitHub"
        } finally {
            // In finally, so the loading state ends on both success and failure. This lets the
            // empty-state item appear after a failed load.
            loading = false
        }
    }

    // Restarts whenever the controller or the catalog changes. The early return covers the time
    // before the controller connects.
    LaunchedEffect(controller, tracks) {
        val player = controller ?: return@LaunchedEffect
        bass = preferences.getBoolean("bass", false)
        // Only an empty controller gets the catalog, so an already restored queue is kept.
        if (tracks.isNotEmpty() && player.mediaItemCount <= 0) {
            // The saved position is reused only when the saved filename is still in the catalog.
            // For example, "b.mp3" at index 1 with 42000 saved resumes at 42000 ms, while a
            // removed file starts at 0. The start index itself comes from
            // TrackCatalog.resumeIndex.
            val savedIndex = tracks.indexOfFirst { it.filename == savedTrackFilename }
            val resumeIndex = TrackCatalog.resumeIndex(tracks, savedTrackFilename)
            val resumePosition = if (savedIndex >= 0) savedPosition else 0L
            player.setMediaItems(tracks.map { it.toMediaItem() }, resumeIndex, resumePosition)
            // Read again, as bass is: the poll has copied the empty player's shuffle meanwhile.
            shuffle = preferences.getBoolean("shuffle", false)
            player.shuffleModeEnabled = shuffle
            player.volume = volume
            player.prepare()
            // The queue is prepared but not started, so restoring never begins playback on its
            // own.
            player.playWhenReady = false
        }
    }

    // The listener gives immediate updates between polls. Removing it in onDispose keeps an old
    // controller from writing into this screen's state.
    DisposableEffect(controller) {
        val player = controller ?: return@DisposableEffect onDispose {}
        val listener = object : Player.Listener {
            override fun onEvents(source: Player, events: Player.Events) {
                isPlaying = source.isPlaying
                val mediaId = source.currentMediaItem?.mediaId
                // The matching is by mediaId against filename, so the catalog index is found even
                // when the controller's order differs, for example after shuffle.
                currentIndex = tracks.indexOfFirst { it.filename == mediaId }
                // Media3 reports an unknown duration as C.TIME_UNSET, which is negative. takeIf
                // maps it and zero to 0L, and 0L disables the seek bar.
                durationMs = source.duration.takeIf { it > 0 } ?: 0L
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState != Player.STATE_READY) durationMs = player.duration.takeIf { it > 0 } ?: 0L
            }

            override fun onPlayerError(thrownError: PlaybackException) {
                playbackError = thrownError.localizedMessage ?: "Nie udało się odtworzyć pliku"
                isPlaying = false
            }
        }
        player.addListener(listener)
        // Seeds the index and play state from the controller right away, since onEvents fires only
        // after the next change.
        currentIndex = tracks.indexOfFirst { it.filename == player.currentMediaItem?.mediaId }
        isPlaying = player.isPlaying
        onDispose { player.removeListener(listener) }
    }

    // Polls the controller so position and state stay in sync with the UI.
    LaunchedEffect(controller) {
        while (true) {
            controller?.let { player ->
                if (!scrubbing) {
                    // Clamped at zero because currentPosition can report a negative value before
                    // the media is ready.
                    positionMs = player.currentPosition.coerceAtLeast(0L)
                }
                durationMs = player.duration.takeIf { it > 0 } ?: 0L
                isPlaying = player.isPlaying
                currentIndex = tracks.indexOfFirst { it.filename == player.currentMediaItem?.mediaId }
                shuffle = player.shuffleModeEnabled
            }
            delay(350)
        }
    }

    // getOrNull turns the -1 from a failed match into null. Nothing then shows as playing, and the
    // skip and random controls are disabled.
    val currentTrack = tracks.getOrNull(currentIndex)
    // The filter is case-insensitive and matches anywhere in the title. An empty search keeps
    // every track.
    val filteredTracks = remember(tracks, search) {
        tracks.filter { it.title.contains(search, ignoreCase = true) }
    }
    // Follows the timeline from the current item to list what plays next.
    val queueTracks = remember(controller, tracks, currentIndex, shuffle) {
        // The list is rebuilt only when its keys change: controller, catalog, current index or
        // shuffle.
        val player = controller ?: return@remember emptyList()
        val count = player.mediaItemCount
        if (count == 0) {
            emptyList()
        } else {
            buildList {
                // Each pass moves one step along the timeline, and repeat(count) caps the walk at
                // the playlist size. With repeat-all the walk wraps around but stops before
                // listing an item twice.
                var index = player.currentMediaItemIndex
                repeat(count) {
                    // With repeat off, getNextWindowIndex returns C.INDEX_UNSET past the end. The
                    // remaining passes then do nothing. For example, with 3 items and the current
                    // at 0, the result is items 1 and 2.
                    if (index == C.INDEX_UNSET) return@repeat
                    val identifier = player.getMediaItemAt(index).mediaId
                    // The current item is left out, so the list shows only what plays next. Media
                    // items with no matching catalog filename are also dropped.
                    if (index != player.currentMediaItemIndex) {
                        tracks.firstOrNull { it.filename == identifier }?.let(::add)
                    }
                    // Uses the live repeat and shuffle modes, so the order shown is the order the
                    // player will follow.
                    index = player.currentTimeline.getNextWindowIndex(
                        index,
                        player.repeatMode,
                        player.shuffleModeEnabled,
                    )
                }
            }
        }
    }
    // The queue view and the search view share one list. Search text has no effect while the queue
    // is shown.
    val visibleTracks = if (showQueue) queueTracks else filteredTracks
    val systemBarsInsets = WindowInsets.statusBars.union(WindowInsets.navigationBars)

    Scaffold(
        containerColor = PageBlack,
        contentWindowInsets = systemBarsInsets,
        bottomBar = {
            TraktorPlayerScreenContent(
                currentTrack, controller, preferences, context, isPlayingState, scrubbingState,
                scrubPositionState, positionMsState, durationMsState, shuffleState, bassState,
                autoNextState, autoBluetoothState, outputLabelState, playbackErrorState, tracksState,
                currentIndexState,
            ).Content()
        },
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .imePadding(),
            contentPadding = PaddingValues(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Header, search, volume, queue toggle and queue header are separate lazy items ahead
            // of the track rows, so they scroll with the list.
            item { TrackListHeader(loading = loading, error = error, tracks = tracks) }

            item { SearchField(search = search, onSearchChange = { search = it }) }

            item {
                // Each change goes to local state, the controller's app-level volume (0 to 1) and
                // the preferences, so the level survives a restart.
                VolumeControl(
                    volume = volume,
                    onVolume = {
                        volume = it
                        controller?.volume = it
                        preferences.edit().putFloat("volume", it).apply()
                    },
                )
            }

            // The error card shows only when a PlaybackException has been reported by the
            // listener.
            if (playbackError != null) {
                item { PlaybackErrorCard(error = playbackError) }
            }

            item { TabsRowItem(showQueue = showQueueState) }
            item { QueueHeader(visibleTracks = visibleTracks, showQueue = showQueue, outputLabel = outputLabel) }

            // Shown only after loading ends, so an empty list during the first fetch does not look
            // like "no tracks".
            if (visibleTracks.isEmpty() && !loading) {
                item { EmptyTrackState(playbackError = playbackError, error = error, showQueue = showQueue) }
            }

            // filename is the lazy key, so two tracks with the same filename in visibleTracks
            // would break the list. Keys also keep row state tied to the track when filtering
            // reorders rows.
            itemsIndexed(
                items = visibleTracks,
                key = { _, track -> track.filename },
            ) { _, track ->
                TrackRow(
                    track = track,
                    currentTrack = currentTrack,
                    controller = controller,
                    tracks = tracks,
                    isPlaying = isPlaying,
                )
            }
        }
    }
}

/**
 * Stateless bottom bar: it only reads values and calls back, except for play/pause and skip, which
 * act on the controller directly.
 */
@Composable
internal fun PlayerControls(
    track: Track?,
    controller: MediaController?,
    isPlaying: Boolean,
    positionMs: Long,
    durationMs: Long,
    shuffle: Boolean,
    bass: Boolean,
    autoNext: Boolean,
    autoBluetooth: Boolean,
    outputLabel: String,
    onShuffle: () -> Unit,
    onBass: () -> Unit,
    onAutoNext: () -> Unit,
    onAutoBluetooth: () -> Unit,
    onRandom: () -> Unit,
    onScrubStart: () -> Unit,
    onScrub: (Float) -> Unit,
    onScrubEnd: () -> Unit,
) {
    // navigationBarsPadding and imePadding keep the controls above the system bar and the
    // keyboard.
    Surface(tonalElevation = 0.dp, shadowElevation = 12.dp, color = Color(0xFF101310)) {
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 12.dp, vertical = 6.dp)
                .imePadding(),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(
                        track?.title ?: "Wybierz utwór",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        if (track == null) "Gotowy" else "Streaming · $outputLabel",
                        color = Muted,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            // Scrolls sideways, so all five chips stay reachable on narrow screens.
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ControlChip(label = "Tasuj", active = shuffle, onClick = onShuffle)
                ControlChip(label = if (bass) "Bass: ON" else "Bass: OFF", active = bass, onClick = onBass)
                ControlChip(label = if (autoNext) "Auto: ON" else "Auto: OFF", active = autoNext, onClick = onAutoNext)
                ControlChip(label = if (autoBluetooth) "Auto BT: ON" else "Auto BT: OFF", active = autoBluetooth, onClick = onAutoBluetooth)
                // Losuj is never shown as active and works only while a track is current.
                ControlChip(label = "Losuj", active = false, enabled = track != null, onClick = onRandom)
            }

            // The position is clamped into the duration so the slider value never leaves its
            // range. An unknown duration (0) pins it at 0.
            val progress = if (durationMs > 0) positionMs.coerceIn(0L, durationMs).toFloat() else 0f
            // While scrubbing, positionMs holds the parent's scrubPosition. Dragging to 90000 on a
            // 200000 ms track sets scrubPosition to 90000, and the seek happens only on release
            // through onValueChangeFinished.
            Slider(
                value = progress,
                onValueChange = {
                    if (durationMs > 0) {
                        // Ignores a callback that reports the value already shown, so a plain tap
                        // with no change does not start a scrub.
                        if (it != positionMs.toFloat()) onScrubStart()
                        onScrub(it)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp),
                enabled = track != null && durationMs > 0,
                valueRange = 0f..maxOf(durationMs, 1L).toFloat(),
                onValueChangeFinished = onScrubEnd,
            )

            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                Text(formatTime(positionMs), color = Muted, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.weight(1f))
                // Previous and next call the controller directly, so they follow its own repeat
                // and shuffle rules.
                IconButton(
                    onClick = { controller?.seekToPreviousMediaItem() },
                    enabled = track != null,
                ) {
                    SkipPreviousIcon()
                }
                // The toggle reads the controller's live isPlaying, not the isPlaying parameter,
                // so a stale UI value cannot send the wrong command.
                Surface(
                    onClick = { controller?.let { if (it.isPlaying) it.pause() else it.play() } },
                    modifier = Modifier.size(52.dp),
                    enabled = controller != null,
                    shape = CircleShape,
                    color = SpotifyGreen,
                ) {
                    PlayPauseIcon(isPlaying)
                }
                IconButton(
                    onClick = { controller?.seekToNextMediaItem() },
                    enabled = track != null,
                ) {
                    SkipNextIcon()
                }
                Spacer(Modifier.weight(1f))
                Text(formatTime(durationMs), color = Muted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Purely presentational: the parent's onVolume stores the value and applies it.
 */
@Composable
fun VolumeControl(volume: Float, onVolume: (Float) -> Unit) {
    Surface(shape = RoundedCornerShape(12.dp), color = CardBlack) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                contentDescription = "Głośność aplikacji",
                modifier = Modifier.size(18.dp),
                tint = Muted,
            )
            Text("Głośność", color = Muted, style = MaterialTheme.typography.labelMedium)
            Slider(
                value = volume,
                onValueChange = onVolume,
                modifier = Modifier
                    .weight(1f)
                    .height(42.dp),
                valueRange = 0f..1f,
            )
            // The percentage is truncated, not rounded: 0.8 shows 80%, and 0.999 shows 99%.
            Text("${(volume * 100).toInt()}%", color = Muted, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Pill-shaped toggle chip. Active chips get a dark green fill and green text, and the rest are
 * muted.
 */
@Composable
private fun ControlChip(
    label: String,
    active: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // A corner radius far larger than the chip's height gives fully round ends at any label width.
    Surface(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(999.dp),
        color = if (active) Color(0xFF1A3A22) else CardBlack,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 6.dp),
            color = if (active) SpotifyGreen else Muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * Formats milliseconds as minutes and seconds with no hour field, so 125400 gives "2:05" and
 * 3725000 gives "62:05".
 */
private fun formatTime(milliseconds: Long): String {
    // Negative input, such as a not-yet-known position, is clamped and shows "0:00".
    val totalSeconds = milliseconds.coerceAtLeast(0L) / 1000
    // Seconds are zero-padded to two digits, and minutes are not padded.
    return "%d:%02d".format(totalSeconds / 60, totalSeconds % 60)
}

/**
 * The launcher: connects a MediaController to PlayerService and shows the player screen in a dark
 * theme, so its texts read on the black palette. The controller is released with the activity.
 */
class MainActivity : ComponentActivity() {
    private lateinit var controllerFuture: ListenableFuture<MediaController>
    private var controller by mutableStateOf<MediaController?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val token = SessionToken(this, ComponentName(this, PlayerService::class.java))
        controllerFuture = MediaController.Builder(this, token).buildAsync()
        controllerFuture.addListener(
            { controller = runCatching { controllerFuture.get() }.getOrNull() },
            ContextCompat.getMainExecutor(this),
        )
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = SpotifyGreen, background = PageBlack)) {
                TraktorPlayerScreen(this, controller)
            }
        }
    }

    override fun onDestroy() {
        MediaController.releaseFuture(controllerFuture)
        super.onDestroy()
    }
}

/** Title and load state: loading, the number of tracks in the release, or the load error. */
@Composable
private fun TrackListHeader(loading: Boolean, error: String?, tracks: List<Track>) {
    Column(Modifier.padding(top = 6.dp)) {
        Text("Traktor Mixy", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(
            when {
                loading -> "Ładowanie utworów…"
                error != null -> error
                else -> "Utwory w wydaniu: ${tracks.size}"
            },
            color = if (error != null) ErrorRed else Muted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** The text typed here filters the rows by title. */
@Composable
private fun SearchField(search: String, onSearchChange: (String) -> Unit) {
    OutlinedTextField(
        value = search,
        onValueChange = onSearchChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("Szukaj utworu") },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null, tint = Muted) },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
    )
}

@Composable
private fun PlaybackErrorCard(error: String?) {
    Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFF3A1717)) {
        Text(
            error.orEmpty(),
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            color = ErrorRed,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Which list shows and how many rows it has, beside the current audio output. */
@Composable
private fun QueueHeader(visibleTracks: List<Track>, showQueue: Boolean, outputLabel: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            if (showQueue) "W kolejce: ${visibleTracks.size}" else "Na liście: ${visibleTracks.size}",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
        )
        Spacer(Modifier.weight(1f))
        Text(outputLabel, color = Muted, style = MaterialTheme.typography.labelSmall)
    }
}

/** An empty queue, or no tracks and why: the load error, the playback error or the search. */
@Composable
private fun EmptyTrackState(playbackError: String?, error: String?, showQueue: Boolean) {
    Text(
        if (showQueue) {
            "Kolejka jest pusta"
        } else {
            "Brak utworów: ${error ?: playbackError ?: "nic nie pasuje do wyszukiwania"}"
        },
        Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        color = Muted,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * One track; the current one is marked with its play state. A tap plays the track in the
 * controller, whose playlist is the catalog in catalog order, so the catalog index is its index.
 */
@Composable
private fun TrackRow(
    track: Track,
    currentTrack: Track?,
    controller: MediaController?,
    tracks: List<Track>,
    isPlaying: Boolean,
) {
    val current = track == currentTrack
    Surface(
        onClick = {
            controller?.run {
                seekToDefaultPosition(tracks.indexOf(track))
                prepare()
                play()
            }
        },
        shape = RoundedCornerShape(12.dp),
        color = if (current) Color(0xFF1A3A22) else CardBlack,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                track.title,
                Modifier.weight(1f),
                color = if (current) SpotifyGreen else Color.White,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (current) {
                Text(if (isPlaying) "Odtwarzane" else "Wstrzymane", color = SpotifyGreen, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
private fun SkipPreviousIcon() {
    Icon(Icons.Filled.SkipPrevious, contentDescription = "Poprzedni utwór")
}

@Composable
private fun PlayPauseIcon(isPlaying: Boolean) {
    Icon(
        if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
        contentDescription = if (isPlaying) "Pauza" else "Odtwórz",
        modifier = Modifier.padding(12.dp),
        tint = Color.Black,
    )
}

@Composable
private fun SkipNextIcon() {
    Icon(Icons.Filled.SkipNext, contentDescription = "Następny utwór")
}
