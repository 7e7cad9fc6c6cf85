// Shared test helper: futures on the main looper, controllers and browsers on PlayerService,
// audio outputs, an MP3 decoder for the player, and the BassBoost shadow with strength support.
package pl.dorrizo.player

import android.content.ComponentName
import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.MediaFormat
import android.media.audiofx.BassBoost
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.nio.ByteBuffer
import java.util.Optional
import java.util.concurrent.Future
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implements
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers

val prefs get() = Host.app.getSharedPreferences(PlayerService.PREFERENCES, Context.MODE_PRIVATE)

/** Opens MainActivity on a started service and waits until the catalog is in its controller. */
fun onScreen(screen: ComposeTestRule, folder: File = File("stubs/release"), block: (PlayerService) -> Unit) = serving(folder) { service ->
    ActivityScenario.launch(MainActivity::class.java).use {
        assertTrue(Host.pumpUntil { Host.shows(screen, "Utwory w wydaniu") && service.player.mediaItemCount > 0 })
        block(service)
    }
}

val PlayerService.player: Player get() = ReflectionHelpers.getField(this, "player")

/** Taps the row, or another clickable, that shows the text. */
fun ComposeTestRule.tap(text: String) = onNode(hasText(text) and hasClickAction()).performClick()

fun <T> Future<T>.await(): T {
    assertTrue("future not done", Host.pumpUntil(10_000) { isDone })
    return get()
}

fun token() = SessionToken(Host.app, ComponentName(Host.app, PlayerService::class.java))

fun connectController(): MediaController = MediaController.Builder(Host.app, token()).buildAsync().await()

fun connectBrowser(): MediaBrowser = MediaBrowser.Builder(Host.app, token()).buildAsync().await()

/** Adds an output of the type with the channel count, telling the registered callbacks. */
fun addOutput(type: Int, channels: Int): AudioDeviceInfo {
    val device = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
    val port = ReflectionHelpers.getField<Any>(device, "mPort")
    ReflectionHelpers.setField(port, "mRole", 2) // AudioPort.ROLE_SINK
    ReflectionHelpers.setField(port, "mChannelMasks", when (channels) { 0 -> intArrayOf(); 1 -> intArrayOf(AudioFormat.CHANNEL_OUT_MONO); else -> intArrayOf(AudioFormat.CHANNEL_OUT_STEREO) })
    ReflectionHelpers.setField(port, "mChannelIndexMasks", intArrayOf())
    shadowOf(Host.app.getSystemService(AudioManager::class.java)).addOutputDevice(device, false)
    notifyOutputCallbacks { it.onAudioDevicesAdded(arrayOf(device)) }
    return device
}

fun removeOutput(device: AudioDeviceInfo) {
    shadowOf(Host.app.getSystemService(AudioManager::class.java)).removeOutputDevice(device, false)
    notifyOutputCallbacks { it.onAudioDevicesRemoved(arrayOf(device)) }
}

/** Calls each device callback on its own thread, as the platform does: Media3's own receiver on the playback thread. */
private fun notifyOutputCallbacks(call: (AudioDeviceCallback) -> Unit) {
    val shadow = shadowOf(Host.app.getSystemService(AudioManager::class.java))
    val playback = ShadowLooper.getAllLoopers().firstOrNull { it.thread.name == "ExoPlayer:Playback" }
    ReflectionHelpers.getField<Set<AudioDeviceCallback>>(shadow, "audioDeviceCallbacks").toList().forEach { callback ->
        if (playback != null && callback.javaClass.name.startsWith("androidx.media3")) Handler(playback).post { call(callback) } else call(callback)
    }
}

/** A pass-through "MP3 decoder", so the player's audio renderer and sink run; undo with [removeMp3Decoder]. */
fun addMp3Decoder() {
    MediaCodecUtil.clearDecoderInfoCache()
    val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG) }
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName("test.mp3").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build(),
        ).build(),
    )
    ShadowMediaCodec.addDecoder("test.mp3", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
}

fun removeMp3Decoder() {
    ShadowMediaCodecList.reset()
    ShadowMediaCodec.clearCodecs()
    MediaCodecUtil.clearDecoderInfoCache()
}

/** A device whose BassBoost supports strength (the stock shadow reports it unsupported). */
@Implements(BassBoost::class)
class StrengthBassBoostShadow : ShadowAudioEffect() {
    override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> =
        if (parameter.getInt(0) == BassBoost.PARAM_STRENGTH_SUPPORTED) {
            Optional.of(ByteBuffer.allocate(4).order(parameter.order()).putInt(0, 1))
        } else {
            super.getDefaultParameter(parameter)
        }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()
