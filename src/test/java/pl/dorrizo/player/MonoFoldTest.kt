/*
 * Tests HeadphoneMonoProcessor on its own and inside PlayerService. start configures 44.1 kHz
 * audio with the given channels and encoding, then flushes. shorts and the float helper build
 * direct native-order buffers, and fold16 and foldFloat queue one buffer and read back the whole
 * output. Folding writes each stereo frame's sum to both channels, passed through a soft knee near
 * full scale. updateForOutput(false) selects folding and true selects copy-through. Inside the
 * service, the choice follows the best output route that addOutput reports.
 */
package pl.dorrizo.player

import android.media.AudioDeviceInfo
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MonoFoldTest {
    /**
     * flush() after configure is what makes the pending format active; without it the processor
     * keeps its previous format.
     */
    private fun HeadphoneMonoProcessor.start(channels: Int = 2, encoding: Int = C.ENCODING_PCM_16BIT) = apply {
        configure(AudioProcessor.AudioFormat(44_100, channels, encoding))
        flush()
    }

    private fun shorts(vararg samples: Int): ByteBuffer = ByteBuffer.allocateDirect(samples.size * 2)
        .order(ByteOrder.nativeOrder()).apply { samples.forEach { putShort(it.toShort()) }; flip() }

    private fun HeadphoneMonoProcessor.fold16(input: ByteBuffer): List<Int> {
        queueInput(input)
        val out = output.order(ByteOrder.nativeOrder()).asShortBuffer()
        return List(out.remaining()) { out.get(it).toInt() }
    }

    private fun HeadphoneMonoProcessor.foldFloat(vararg samples: Float): List<Float> {
        queueInput(ByteBuffer.allocateDirect(samples.size * 4).order(ByteOrder.nativeOrder()).apply { samples.forEach { putFloat(it) }; flip() })
        val out = output.order(ByteOrder.nativeOrder()).asFloatBuffer()
        return List(out.remaining()) { out.get(it) }
    }

    @Test
    fun serviceFoldsWhenTheBestOutputRouteCannotRenderStereo() {
        addOutput(AudioDeviceInfo.TYPE_TELEPHONY, 1)
        serving { service ->
            val processor = ReflectionHelpers.getField<HeadphoneMonoProcessor>(service, "headphoneMonoProcessor")
            // Folding turns the frame (1000, 3000) into (4000, 4000); a copy-through leaves it
            // unchanged.
            fun folds() = processor.start().fold16(shorts(1000, 3000)) == listOf(4000, 4000)
            // A telephony output alone is not taken as a route, and a stereo speaker does not
            // fold. A line output with no channel masks counts as any channel count. The mono USB
            // headset outranks the speaker, and the test expects folding to remain once stereo
            // wired headphones are also added.
            assertFalse("telephony is no route", folds())
            addOutput(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2)
            assertFalse(folds())
            addOutput(AudioDeviceInfo.TYPE_LINE_ANALOG, 0)
            assertFalse("an empty channel list takes any count", folds())
            addOutput(AudioDeviceInfo.TYPE_USB_HEADSET, 1)
            assertTrue("the mono USB headset outranks the speaker", folds())
            addOutput(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, 2)
            assertTrue(folds())
        }
    }

    @Test
    fun playersAudioRunsThroughTheServicesProcessor() {
        // The pass-through decoder lets the player's audio renderer and sink actually run. It is
        // removed in finally because it changes the JVM-wide shadow codec lists.
        addMp3Decoder()
        try {
            serving { service ->
                val processor = ReflectionHelpers.getField<HeadphoneMonoProcessor>(service, "headphoneMonoProcessor")
                val controller = connectController()
                controller.setMediaItems(TrackCatalog.load().map { it.toMediaItem() })
                controller.prepare()
                controller.play()
                assertTrue(Host.pumpUntil { controller.isPlaying })
                // isActive turns true only once the player's sink has configured the service's
                // processor with its stereo PCM format.
                assertTrue("configured by the player's audio sink", Host.pumpUntil { processor.isActive })
            }
        } finally {
            removeMp3Decoder()
        }
    }

    @Test
    fun processorRules() {
        val processor = HeadphoneMonoProcessor()
        processor.updateForOutput(false)
        // Each frame is summed: 1000 + 3000 = 4000 and -2000 + 500 = -1500.
        assertEquals(listOf(4000, 4000, -1500, -1500), processor.start().fold16(shorts(1000, 3000, -2000, 500)))
        val floats = processor.start(encoding = C.ENCODING_PCM_FLOAT).foldFloat(0.1f, 0.2f)
        // For floats, 0.1 + 0.2 lands within 1e-6 of 0.3.
        assertEquals(0.3f, floats[0], 1e-6f)
        assertEquals(floats[0], floats[1])
        // Soft knee: loud sums stay above the knee and never pass full scale.
        val loud = processor.start().fold16(shorts(32767, 32767, -32768, -32768))
        // 32767 + 32767 = 65534 would overflow 16 bits, so the knee must bring it back under full
        // scale while keeping it no lower than 26869. The negative side stops at -32767, not
        // -32768.
        assertTrue(loud[0] in 26869..32767 && loud[2] in -32767..-26869)
        val loudFloat = processor.start(encoding = C.ENCODING_PCM_FLOAT).foldFloat(1f, 1f)
        assertTrue(loudFloat[0] > 0.82f && loudFloat[0] <= 1f)
        // The processor's own last output fed back in is read before it is overwritten.
        processor.start().fold16(shorts(1000, 3000))
        processor.queueInput(shorts(1000, 3000))
        val own = processor.output
        assertEquals(listOf(8000, 8000), processor.fold16(own))
        // A stereo route copies through; other formats leave the processor inactive.
        processor.updateForOutput(true)
        assertEquals(listOf(1000, 3000), processor.start().fold16(shorts(1000, 3000)))
        // Mono input and 24-bit PCM are formats the processor does not take, so it stays inactive.
        assertFalse(HeadphoneMonoProcessor().start(channels = 1).isActive)
        assertFalse(HeadphoneMonoProcessor().start(encoding = C.ENCODING_PCM_24BIT).isActive)
    }
}
