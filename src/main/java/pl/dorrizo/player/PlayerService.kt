/*
 * Runs a Media3 library service that plays a track catalog through ExoPlayer and exposes it to
 * browsing controllers such as Android Auto. onCreate builds the player, its listeners and the
 * library session callback. Browse, search and playlist requests run on one catalog thread through
 * loadCatalogResult or loadCatalogValue, which load the track list once and then reuse it. Track,
 * position, feature switches and the auto-resume flag share one SharedPreferences file: the player
 * listener, custom commands and a one-second save loop write it, and the resumption paths read it.
 * Audio device callbacks follow Bluetooth and stereo routes, and onDestroy tears everything down
 * in a fixed order.
 */
package pl.dorrizo.player

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.audiofx.BassBoost
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionCommands
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class PlayerService : MediaLibraryService() {
    /**
     * Set once in onCreate. Every other use runs after that point, on the main looper: listeners,
     * the handler and posted blocks.
     */
    private lateinit var player: ExoPlayer
    private lateinit var mediaSession: MediaLibrarySession
    private lateinit var audioManager: AudioManager
    /**
     * Null when the current audio session has no usable effect. setBassBoostEnabled treats null as
     * unsupported.
     */
    private var bassBoost: BassBoost? = null
    private val headphoneMonoProcessor = HeadphoneMonoProcessor()
    /**
     * Last known Bluetooth state. Only a change from false to true triggers auto-resume.
     */
    private var bluetoothOutputConnected = false
    /**
     * Set just before auto-next's own pause, which the player also reports as a user request.
     */
    private var autoNextPausing = false
    /**
     * A single thread, so catalog loads and the cachedTracks check-then-set never run at the same
     * time.
     */
    private val catalogExecutor = Executors.newSingleThreadExecutor()
    @Volatile
    private var cachedTracks: List<Track>? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted once from onCreate and re-posts itself every 1000 ms. It keeps saving until onDestroy
     * removes it.
     */
    private val saveProgress = object : Runnable {
        override fun run() {
            saveState()
            handler.postDelayed(this, 1_000)
        }
    }

    /**
     * Both callbacks recompute the state from the full device list, so it does not matter which
     * devices changed.
     */
    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            updateBluetoothOutputState()
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            updateBluetoothOutputState()
        }
    }

    override fun onCreate() {
        super.onCreate()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Sets the mono processor from the routes present at startup. Later changes come through
        // updateBluetoothOutputState.
        headphoneMonoProcessor.updateForOutput(hasStereoOutputRoute())
        // In milliseconds: buffer at least 15 s and at most 60 s of audio. Playback starts once
        // 2.5 s is buffered, or 5 s after a rebuffer.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                15_000,
                60_000,
                2_500,
                5_000
            )
            .build()
        // The sink's processor chain carries the mono fold into the player's audio path.
        val renderersFactory = object : DefaultRenderersFactory(this) {
            override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink =
                DefaultAudioSink.Builder(context)
                    .setEnableFloatOutput(enableFloatOutput)
                    .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                    .setAudioProcessors(arrayOf(headphoneMonoProcessor))
                    .build()
        }
        player = ExoPlayer.Builder(this, renderersFactory)
            .setLoadControl(loadControl)
            .build()
        // The true argument lets ExoPlayer handle audio focus for media playback.
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(),
            true,
        )
        player.addListener(object : Player.Listener {
            // A new audio session needs a new BassBoost, because each effect is bound to one
            // session id.
            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                configureBassBoost(audioSessionId)
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Runs before any pause, so the new track is stored even when auto-next stops
                // playback.
                saveState()
                // Applies only to automatic moves to the next item, and auto-next defaults to on.
                // With it off, playback pauses at the start of the next track; skips the user asks
                // for are not affected.
                if (
                    reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO &&
                    !getSharedPreferences(PREFERENCES, MODE_PRIVATE).getBoolean(KEY_AUTO_NEXT, true)
                ) {
                    autoNextPausing = player.playWhenReady
                    player.pause()
                }
            }

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Only user-initiated play/pause decides whether Bluetooth may resume playback
                // later; auto-next's own pause does not.
                val ownPause = autoNextPausing.also { autoNextPausing = false }
                if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST && !ownPause) {
                    // Stores the new playWhenReady value, so a user pause disarms Bluetooth resume
                    // and a user play arms it.
                    getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                        .edit()
                        .putBoolean(KEY_AUTO_RESUME_ARMED, playWhenReady)
                        .apply()
                }
            }
        })
        mediaSession = MediaLibrarySession.Builder(this, player, object : MediaLibrarySession.Callback {
            override fun onConnect(
                session: MediaSession,
                controller: MediaSession.ControllerInfo,
            ): MediaSession.ConnectionResult {
                // Controllers can send only the commands listed here. The three custom actions
                // must appear or onCustomCommand never sees them.
                val commands = SessionCommands.Builder()
                    .addSessionCommands(MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.commands)
                    .add(SessionCommand.COMMAND_CODE_LIBRARY_GET_LIBRARY_ROOT)
                    .add(SessionCommand.COMMAND_CODE_LIBRARY_GET_CHILDREN)
                    .add(SessionCommand.COMMAND_CODE_LIBRARY_GET_ITEM)
                    .add(SessionCommand.COMMAND_CODE_LIBRARY_SUBSCRIBE)
                    .add(SessionCommand.COMMAND_CODE_LIBRARY_UNSUBSCRIBE)
                    .add(SessionCommand.COMMAND_CODE_LIBRARY_SEARCH)
                    .add(SessionCommand.COMMAND_CODE_LIBRARY_GET_SEARCH_RESULT)
                    .add(SessionCommand(ACTION_BASS, Bundle.EMPTY))
                    .add(SessionCommand(ACTION_AUTO_NEXT, Bundle.EMPTY))
                    .add(SessionCommand(ACTION_AUTO_BLUETOOTH, Bundle.EMPTY))
                    .build()
                return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                    .setAvailableSessionCommands(commands)
                    .build()
            }

            override fun onCustomCommand(
                session: MediaSession,
                controller: MediaSession.ControllerInfo,
                customCommand: SessionCommand,
                args: Bundle,
            ): ListenableFuture<SessionResult> {
                // Every action completes at once. Bundle.getBoolean returns false when the key is
                // missing from args.
                return Futures.immediateFuture(
                    when (customCommand.customAction) {
                        // Returns not-supported when no effect exists or it cannot be changed. In
                        // that case the stored switch keeps its old value.
                        ACTION_BASS -> if (setBassBoostEnabled(args.getBoolean(KEY_BASS))) {
                            SessionResult(SessionResult.RESULT_SUCCESS)
                        } else {
                            SessionResult(SessionError.ERROR_NOT_SUPPORTED)
                        }
                        // Only stores the switch. onMediaItemTransition reads it on each automatic
                        // transition.
                        ACTION_AUTO_NEXT -> {
                            getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                                .edit()
                                .putBoolean(KEY_AUTO_NEXT, args.getBoolean(KEY_AUTO_NEXT))
                                .apply()
                            SessionResult(SessionResult.RESULT_SUCCESS)
                        }
                        // Only stores the switch. resumeForBluetoothIfEnabled reads it, and it
                        // defaults to on.
                        ACTION_AUTO_BLUETOOTH -> {
                            getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                                .edit()
                                .putBoolean(KEY_AUTO_BLUETOOTH, args.getBoolean(KEY_AUTO_BLUETOOTH))
                                .apply()
                            SessionResult(SessionResult.RESULT_SUCCESS)
                        }
                        else -> SessionResult(SessionError.ERROR_NOT_SUPPORTED)
                    },
                )
            }

            override fun onAddMediaItems(
                mediaSession: MediaSession,
                controller: MediaSession.ControllerInfo,
                mediaItems: MutableList<MediaItem>,
            ): ListenableFuture<MutableList<MediaItem>> {
                // Replaces each requested id with the full catalog item, URI included. An item
                // whose id is not in the catalog passes unchanged if it already carries a URI.
                // Otherwise the whole request fails through the exception.
                return loadCatalogValue { tracks ->
                    mediaItems.map { item ->
                        val track = tracks.firstOrNull { it.filename == item.mediaId }
                        when {
                            track != null -> libraryTrack(track)
                            item.localConfiguration != null -> item
                            else -> throw IllegalArgumentException("Nie znaleziono utworu ${item.mediaId} w bibliotece")
                        }
                    }.toMutableList()
                }
            }

            override fun onSetMediaItems(
                mediaSession: MediaSession,
                controller: MediaSession.ControllerInfo,
                mediaItems: MutableList<MediaItem>,
                startIndex: Int,
                startPositionMs: Long,
            ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
                // Empty or multi-item lists are resolved item by item, as onAddMediaItems does. An
                // out-of-range index, for example 5 with three items or an unset index, becomes 0.
                if (mediaItems.size != 1) {
                    val safeIndex = if (startIndex in mediaItems.indices) startIndex else 0
                    return Futures.transform(
                        onAddMediaItems(mediaSession, controller, mediaItems),
                        { MediaSession.MediaItemsWithStartPosition(it, safeIndex, startPositionMs) },
                        MoreExecutors.directExecutor(),
                    )
                }
                // A single item expands to the whole catalog, starting at the chosen track
                return loadCatalogValue { tracks ->
                    val selectedIndex = tracks.indexOfFirst { it.filename == mediaItems.single().mediaId }
                    // An unknown id fails the request instead of starting an empty playlist.
                    if (selectedIndex < 0) {
                        throw IllegalArgumentException("Nie znaleziono utworu ${mediaItems.single().mediaId} w bibliotece")
                    }
                    MediaSession.MediaItemsWithStartPosition(
                        tracks.map(::libraryTrack),
                        selectedIndex,
                        startPositionMs,
                    )
                }
            }

            override fun onPlaybackResumption(
                mediaSession: MediaSession,
                controller: MediaSession.ControllerInfo,
            ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
                // Rebuilds the full catalog as the playlist. TrackCatalog.resumeIndex picks the
                // start index from the saved track.
                return loadCatalogValue { tracks ->
                    val preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                    val savedTrack = preferences.getString(KEY_TRACK, null)
                    val savedIndex = tracks.indexOfFirst { it.filename == savedTrack }
                    val resumeIndex = TrackCatalog.resumeIndex(tracks, savedTrack)
                    MediaSession.MediaItemsWithStartPosition(
                        tracks.map(::libraryTrack),
                        resumeIndex,
                        if (savedIndex >= 0) preferences.getLong(KEY_POSITION, 0).coerceAtLeast(0) else 0L,
                    )
                }
            }

            override fun onGetLibraryRoot(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                params: MediaLibraryService.LibraryParams?,
            ): ListenableFuture<LibraryResult<MediaItem>> {
                // The root is the only browsable node, and every track sits directly under it.
                return Futures.immediateFuture(LibraryResult.ofItem(libraryRoot(), params))
            }

            override fun onGetChildren(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                parentId: String,
                page: Int,
                pageSize: Int,
                params: MediaLibraryService.LibraryParams?,
            ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
                // Unknown parents get an empty list rather than an error.
                if (parentId != ROOT_ID) {
                    return Futures.immediateFuture(
                        LibraryResult.ofItemList(emptyList<MediaItem>(), params),
                    )
                }
                // Rejected before any catalog work, so page() never sees a negative page or a zero
                // size.
                if (page < 0 || pageSize <= 0) {
                    return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE))
                }
                return loadCatalogResult { tracks ->
                    LibraryResult.ofItemList(
                        tracks.page(page, pageSize).map(::libraryTrack),
                        params,
                    )
                }
            }

            // An unknown id gives a bad-value error, not a failed future.
            override fun onGetItem(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                mediaId: String,
            ): ListenableFuture<LibraryResult<MediaItem>> {
                return loadCatalogResult { tracks ->
                    val track = tracks.firstOrNull { it.filename == mediaId }
                    if (track == null) {
                        LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE)
                    } else {
                        LibraryResult.ofItem(libraryTrack(track), null)
                    }
                }
            }

            override fun onSearch(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                query: String,
                params: MediaLibraryService.LibraryParams?,
            ): ListenableFuture<LibraryResult<Void>> {
                // Counts title matches without regard to case and tells the browser how many there
                // are. The browser then fetches them with onGetSearchResult, which filters the
                // same way.
                return loadCatalogResult { tracks ->
                    val count = tracks.count { it.title.contains(query, ignoreCase = true) }
                    session.notifySearchResultChanged(browser, query, count, params)
                    LibraryResult.ofVoid(params)
                }
            }

            override fun onGetSearchResult(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                query: String,
                page: Int,
                pageSize: Int,
                params: MediaLibraryService.LibraryParams?,
            ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
                // Same paging checks as onGetChildren. The filter is re-run on each page request
                // instead of being stored from onSearch.
                if (page < 0 || pageSize <= 0) {
                    return Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE))
                }
                return loadCatalogResult { tracks ->
                    LibraryResult.ofItemList(
                        tracks.filter { it.title.contains(query, ignoreCase = true) }
                            .page(page, pageSize)
                            .map(::libraryTrack),
                        params,
                    )
                }
            }
        }).build()
        // The listener fires only when the id changes, so the effect for the player's first
        // session is set up here.
        configureBassBoost(player.audioSessionId)
        // Stored before the callback is registered, so the first callback compares against the
        // real current state.
        bluetoothOutputConnected = hasBluetoothOutput()
        // With the main-looper handler, device callbacks run on the main thread, where player
        // calls are made.
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, handler)
        // Covers a Bluetooth output that was already connected when the service started.
        if (bluetoothOutputConnected) resumeForBluetoothIfEnabled()
        handler.post(saveProgress)
    }

    /**
     * Every controller gets the same library session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) =
        mediaSession

    private fun libraryRoot(): MediaItem {
        return MediaItem.Builder()
            .setMediaId(ROOT_ID)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle("Traktor Mixy")
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .build(),
            )
            .build()
    }

    /**
     * Only called on catalogExecutor, so two loads cannot overlap.
     */
    private fun getCatalogTracks(): List<Track> {
        cachedTracks?.let { return it }
        return TrackCatalog.load().also { cachedTracks = it }
    }

    /**
     * The returned future always succeeds. Failures inside the work become RESULT_ERROR_IO; a
     * rejected task, for example after shutdownNow in onDestroy, becomes RESULT_ERROR_UNKNOWN.
     */
    private fun <T> loadCatalogResult(createResult: (List<Track>) -> LibraryResult<T>): ListenableFuture<LibraryResult<T>> {
        val result = SettableFuture.create<LibraryResult<T>>()
        try {
            catalogExecutor.execute {
                try {
                    result.set(createResult(getCatalogTracks()))
                } catch (exception: Exception) {
                    Log.e(TAG, "Nie udało się obsłużyć żądania biblioteki Android Auto", exception)
                    result.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_IO))
                }
            }
        } catch (exception: RejectedExecutionException) {
            Log.e(TAG, "Nie można uruchomić żądania biblioteki Android Auto", exception)
            result.set(LibraryResult.ofError(LibraryResult.RESULT_ERROR_UNKNOWN))
        }
        return result
    }

    /**
     * Unlike loadCatalogResult, this future fails with the thrown exception, so session callbacks
     * and Bluetooth resume see the request as failed.
     */
    private fun <T> loadCatalogValue(createValue: (List<Track>) -> T): ListenableFuture<T> {
        val result = SettableFuture.create<T>()
        try {
            catalogExecutor.execute {
                try {
                    result.set(createValue(getCatalogTracks()))
                } catch (exception: Exception) {
                    Log.e(TAG, "Nie udało się przygotować odtwarzania z biblioteki", exception)
                    result.setException(exception)
                }
            }
        } catch (exception: RejectedExecutionException) {
            Log.e(TAG, "Usługa nie może obsłużyć żądania odtwarzania", exception)
            result.setException(exception)
        }
        return result
    }

    private fun hasBluetoothOutput(): Boolean = audioManager
        .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        .any(::isBluetoothOutput)

    /**
     * Covers classic A2DP and SCO and the BLE headset and speaker types. Wired and USB outputs do
     * not count.
     */
    private fun isBluetoothOutput(device: AudioDeviceInfo): Boolean = when (device.type) {
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER -> true
        else -> false
    }

    /**
     * Picks the highest-ranked output, ignoring telephony. If no output remains, the route counts
     * as stereo.
     */
    private fun hasStereoOutputRoute(): Boolean {
        val bestRoute = audioManager
            .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .filterNot { it.type == AudioDeviceInfo.TYPE_TELEPHONY }
            .maxByOrNull { it.outputRouteRank() }
            ?: return true
        // The route counts as stereo when it lists a channel count of two or more. An empty
        // channel list means any channel count, so it counts as stereo too.
        return bestRoute.channelCounts.let { counts -> counts.isEmpty() || counts.any { it >= 2 } }
    }

    // Higher rank marks the output more likely to carry the current playback
    private fun AudioDeviceInfo.outputRouteRank(): Int = when (type) {
        // Example: with a USB headset (60) and the built-in speaker (10) both present, the USB
        // headset wins. Types not listed rank 0, and on equal ranks maxByOrNull keeps the first
        // device listed.
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_ACCESSORY,
        AudioDeviceInfo.TYPE_USB_HEADSET -> 60
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER -> 50
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> 45
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> 40
        AudioDeviceInfo.TYPE_HEARING_AID -> 35
        AudioDeviceInfo.TYPE_LINE_ANALOG,
        AudioDeviceInfo.TYPE_LINE_DIGITAL -> 30
        AudioDeviceInfo.TYPE_HDMI,
        AudioDeviceInfo.TYPE_HDMI_ARC,
        AudioDeviceInfo.TYPE_HDMI_EARC -> 25
        AudioDeviceInfo.TYPE_DOCK -> 20
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> 10
        else -> 0
    }

    private fun updateBluetoothOutputState() {
        val isConnected = hasBluetoothOutput()
        // True only on a change from disconnected to connected, so repeated add callbacks with
        // Bluetooth still present do not resume again.
        val justConnected = isConnected && !bluetoothOutputConnected
        bluetoothOutputConnected = isConnected
        // Re-checked on every device change, since a wired or USB output can also change the best
        // route.
        headphoneMonoProcessor.updateForOutput(hasStereoOutputRoute())
        if (justConnected) resumeForBluetoothIfEnabled()
    }

    private fun resumeForBluetoothIfEnabled() {
        val enabled = getSharedPreferences(PREFERENCES, MODE_PRIVATE)
            .getBoolean(KEY_AUTO_BLUETOOTH, true)
        val wasPlaying = getSharedPreferences(PREFERENCES, MODE_PRIVATE)
            .getBoolean(KEY_AUTO_RESUME_ARMED, false)
        // Both conditions must hold: the Bluetooth switch, which defaults to on, and a last user
        // action of play, which defaults to off.
        if (!enabled || !wasPlaying) return
        // A loaded player only needs play() again; the saved track is loaded only when the player
        // is empty.
        if (player.mediaItemCount > 0 && player.currentMediaItem != null) {
            if (!player.playWhenReady) player.play()
            return
        }
        val resumeFuture = loadCatalogValue { tracks ->
            val preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE)
            val savedTrack = preferences.getString(KEY_TRACK, null)
            val savedIndex = tracks.indexOfFirst { it.filename == savedTrack }
            // With no saved track in the catalog, the future fails and nothing starts.
            if (savedIndex < 0) throw IllegalStateException("Brak zapisanego utworu do automatycznego wznowienia")
            MediaSession.MediaItemsWithStartPosition(
                tracks.map(::libraryTrack),
                savedIndex,
                preferences.getLong(KEY_POSITION, 0).coerceAtLeast(0),
            )
        }
        // The direct executor runs this on the thread that completes the future, usually the
        // catalog thread. Player calls are therefore posted to the main handler.
        resumeFuture.addListener({
            try {
                val mediaPlan = resumeFuture.get()
                handler.post {
                    // The player state is checked again on the main thread, since a controller may
                    // have loaded items while the catalog was loading. In that case only play() is
                    // called.
                    if (player.mediaItemCount == 0 && mediaPlan.mediaItems.isNotEmpty()) {
                        player.setMediaItems(
                            mediaPlan.mediaItems,
                            mediaPlan.startIndex,
                            mediaPlan.startPositionMs,
                        )
                        player.prepare()
                        player.play()
                    } else if (player.currentMediaItem != null && !player.playWhenReady) {
                        player.play()
                    }
                }
            } catch (exception: Exception) {
                Log.e(TAG, "Nie udało się wznowić odtwarzania po połączeniu Bluetooth", exception)
            }
        }, MoreExecutors.directExecutor())
    }

    /**
     * The filename is the media id that every lookup in this class matches against.
     */
    private fun libraryTrack(track: Track): MediaItem {
        return MediaItem.Builder()
            .setMediaId(track.filename)
            .setUri(track.url)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(track.title)
                    .setArtist("Traktor Mixy")
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .build(),
            )
            .build()
    }

    private fun <T> List<T>.page(page: Int, pageSize: Int): List<T> {
        // Works in Long so page times pageSize cannot overflow Int, and both ends are clamped to
        // the list size. Example: 25 items, page 2, size 10 gives from 20 and to 25. Page 5 gives
        // from 25 and an empty list.
        val from = (page.toLong() * pageSize).coerceAtMost(size.toLong()).toInt()
        val to = (from.toLong() + pageSize).coerceAtMost(size.toLong()).toInt()
        return subList(from, to)
    }

    /**
     * Reports whether the effect reached the requested state. The preference is written only on
     * success, so it follows the real effect.
     */
    fun setBassBoostEnabled(enabled: Boolean): Boolean {
        if (enabled && bassBoost == null) return false
        val effect = bassBoost ?: return false
        try {
            if (enabled) {
                // Without strength support the effect cannot apply BASS_STRENGTH, so enabling is
                // refused.
                if (!effect.strengthSupported) return false
                effect.setStrength(BASS_STRENGTH)
                effect.setEnabled(true)
            } else {
                effect.setEnabled(false)
            }
        } catch (_: RuntimeException) {
            return false
        }
        getSharedPreferences(PREFERENCES, MODE_PRIVATE)
            .edit().putBoolean(KEY_BASS, enabled).apply()
        return true
    }

    /**
     * Called for every audio session id. Whatever happens, the effect for the old session is
     * released first.
     */
    private fun configureBassBoost(audioSessionId: Int) {
        bassBoost?.release()
        bassBoost = null
        // With no session id there is nothing to attach to, so bassBoost stays null.
        if (audioSessionId == C.AUDIO_SESSION_ID_UNSET) return
        try {
            // Priority 0 on the player's session. Creation throws when the device refuses the
            // effect.
            val effect = BassBoost(0, audioSessionId)
            // An effect without strength support is still kept, but the stored switch is forced
            // off so controllers do not show bass as on.
            if (!effect.strengthSupported) {
                getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                    .edit().putBoolean(KEY_BASS, false).apply()
            } else {
                effect.setStrength(BASS_STRENGTH)
                // Restores the user's last switch, which defaults to off, for the new session.
                effect.setEnabled(
                    getSharedPreferences(PREFERENCES, MODE_PRIVATE).getBoolean(KEY_BASS, false),
                )
            }
            bassBoost = effect
        } catch (_: RuntimeException) {
            // On failure bassBoost stays null and the switch is stored as off.
            getSharedPreferences(PREFERENCES, MODE_PRIVATE)
                .edit().putBoolean(KEY_BASS, false).apply()
        }
    }

    private fun saveState() {
        // Can run from the listener or the save loop, so it guards against a player that is not
        // yet built.
        if (!::player.isInitialized) return
        // With no current item nothing is written, so the last saved track and position survive an
        // empty playlist.
        val item = player.currentMediaItem ?: return
        getSharedPreferences(PREFERENCES, MODE_PRIVATE)
            .edit()
            .putString(KEY_TRACK, item.mediaId)
            .putLong(KEY_POSITION, player.currentPosition.coerceAtLeast(0))
            .putBoolean(KEY_SHUFFLE, player.shuffleModeEnabled)
            .apply()
    }

    /**
     * Saves first. The service then stays while it is playing something.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        saveState()
        if (player.playWhenReady && player.mediaItemCount != 0) return
        // A paused service stays alive only while Bluetooth auto-resume is armed, so it can react
        // to a later connection. Otherwise it stops.
        if (!getSharedPreferences(PREFERENCES, MODE_PRIVATE).getBoolean(KEY_AUTO_RESUME_ARMED, false)) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        // Removed first so the save loop cannot run against a released player.
        handler.removeCallbacks(saveProgress)
        if (::audioManager.isInitialized) {
            audioManager.unregisterAudioDeviceCallback(audioDeviceCallback)
        }
        // Runs before player.release because it reads the player's current item and position.
        saveState()
        bassBoost?.release()
        // Interrupts any pending catalog work. Later requests are rejected and land in the
        // loaders' rejection branches.
        catalogExecutor.shutdownNow()
        // The session is released before the player it wraps.
        mediaSession.release()
        player.release()
        super.onDestroy()
    }

    /**
     * Action strings name the custom session commands. KEY_ values are keys in the PREFERENCES
     * file, and KEY_BASS, KEY_AUTO_NEXT and KEY_AUTO_BLUETOOTH also serve as argument keys for the
     * matching actions.
     */
    companion object {
        private const val TAG = "DorriZoPlayer"
        const val ROOT_ID = "traktor_mix_root"
        const val ACTION_BASS = "pl.dorrizo.player.SET_BASS"
        const val KEY_BASS = "bass"
        const val ACTION_AUTO_NEXT = "pl.dorrizo.player.SET_AUTO_NEXT"
        const val KEY_AUTO_NEXT = "auto_next"
        const val PREFERENCES = "traktor_mix_player"
        const val KEY_TRACK = "track"
        const val KEY_POSITION = "position"
        const val KEY_SHUFFLE = "shuffle"
        const val KEY_AUTO_BLUETOOTH = "auto_bluetooth"
        const val KEY_AUTO_RESUME_ARMED = "auto_resume_armed"
        const val ACTION_AUTO_BLUETOOTH = "pl.dorrizo.player.SET_AUTO_BLUETOOTH"
        /**
         * Used for every enable of the effect. It lies within the 0 to 1000 strength range that
         * BassBoost accepts.
         */
        const val BASS_STRENGTH: Short = 850
    }
}
