/*
 * Sits in a Media3 audio processor chain and, when the output route cannot render stereo, replaces
 * each left/right frame with a soft-limited sum written to both channels. Otherwise it copies
 * samples through unchanged. updateForOutput sets a flag that queueInput reads on every buffer, so
 * a route change applies from the next buffer. queueInput and onFlush share the last output
 * buffer, which is used to detect when the pipeline hands that same buffer back as input.
 */
package pl.dorrizo.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.tanh

/** Folds stereo into one centered mono signal only when the selected route cannot carry spatial cues. */
@OptIn(UnstableApi::class)
internal class HeadphoneMonoProcessor : BaseAudioProcessor() {
    /**
     * Volatile so that a value written by updateForOutput on another thread is seen by queueInput
     * without any lock.
     */
    @Volatile private var foldToMono = false
    private var lastOutputBuffer: ByteBuffer? = null

    fun updateForOutput(routeCanRenderStereo: Boolean) {
        foldToMono = !routeCanRenderStereo
    }

    override fun onConfigure(
        inputAudioFormat: AudioProcessor.AudioFormat,
    ): AudioProcessor.AudioFormat {
        // Only two-channel 16-bit or float PCM is accepted; any other format returns NOT_SET,
        // which leaves the processor inactive, so Media3 bypasses it.
        val supported = inputAudioFormat.channelCount == 2 &&
            (inputAudioFormat.encoding == C.ENCODING_PCM_16BIT ||
                inputAudioFormat.encoding == C.ENCODING_PCM_FLOAT)
        return if (supported) inputAudioFormat else AudioProcessor.AudioFormat.NOT_SET
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        // An empty input may be the empty buffer that replaceOutputBuffer(0) hands back, which
        // cannot be copied into itself; there is nothing to process in it.
        if (!inputBuffer.hasRemaining()) return
        val limit = inputBuffer.limit()
        // If the input is the buffer this processor last produced, replaceOutputBuffer could
        // return that same memory, so the samples are first copied into a fresh direct buffer and
        // are not overwritten while still being read.
        val source = if (inputBuffer === lastOutputBuffer) {
            ByteBuffer.allocateDirect(inputBuffer.remaining()).order(ByteOrder.nativeOrder())
                .put(inputBuffer.duplicate()).apply { flip() }
        } else {
            inputBuffer
        }
        val output = replaceOutputBuffer(source.remaining()).order(ByteOrder.nativeOrder())

        if (!foldToMono) {
            output.put(source)
        } else if (inputAudioFormat.encoding == C.ENCODING_PCM_16BIT) {
            val input = source.order(ByteOrder.nativeOrder()).asShortBuffer()
            val writer = output.asShortBuffer()
            while (input.remaining() >= 2) {
                // Both samples are read before anything is written, and one value goes to both
                // channels; foldShort keeps the magnitude at most 32767, so toShort cannot wrap.
                val folded = foldShort(input.get().toInt(), input.get().toInt()).toShort()
                writer.put(folded)
                writer.put(folded)
            }
            source.position(source.limit())
            // The short view keeps its own position, so the byte position is set by hand to the
            // shorts written times two; one trailing sample left by an odd count is dropped.
            output.position(writer.position() * Short.SIZE_BYTES)
        } else {
            val input = source.order(ByteOrder.nativeOrder()).asFloatBuffer()
            val writer = output.asFloatBuffer()
            while (input.remaining() >= 2) {
                val folded = foldFloat(input.get(), input.get())
                writer.put(folded)
                writer.put(folded)
            }
            source.position(source.limit())
            output.position(writer.position() * Float.SIZE_BYTES)
        }

        if (source === inputBuffer) inputBuffer.position(limit)
        output.flip()
        // Remembered so that the next queueInput can tell when the pipeline feeds this buffer back
        // in.
        lastOutputBuffer = output
    }

    override fun onFlush() {
        lastOutputBuffer = null
    }

    /** Sums both channels and soft-limits the result above the knee instead of hard clipping. */
    private fun foldShort(left: Int, right: Int): Int {
        // Example: the knee is 26868 and the headroom is 5899, so a sum of 30000 is 3132 over the
        // knee, tanh(0.531) is about 0.487, and the result is about 29740; because tanh stays
        // below 1, the output never passes 32767.
        val sum = left + right
        val magnitude = abs(sum)
        val knee = (Short.MAX_VALUE * SOFT_KNEE).toInt()
        if (magnitude <= knee) return sum
        val headroom = (Short.MAX_VALUE - knee).toDouble()
        val compressed = knee + tanh((magnitude - knee) / headroom) * headroom
        return if (sum < 0) -compressed.toInt() else compressed.toInt()
    }

    /**
     * Uses the same curve as foldShort on the float scale, with the knee at 0.82 and headroom of
     * 0.18, so folded magnitudes stay at or below 1.
     */
    private fun foldFloat(left: Float, right: Float): Float {
        val sum = left + right
        val magnitude = abs(sum)
        if (magnitude <= SOFT_KNEE) return sum
        val headroom = 1f - SOFT_KNEE
        val compressed = SOFT_KNEE +
            tanh((magnitude - SOFT_KNEE) / headroom) * headroom
        return if (sum < 0f) -compressed else compressed
    }

    private companion object {
        const val SOFT_KNEE = 0.82f
    }
}
