/*
 * Describes one downloadable MP3 and builds the Media3 MediaItem for it, using the filename as the
 * media ID and the title for display metadata.
 */
package pl.dorrizo.player

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

internal data class Track(
    val filename: String,
    val title: String,
    val url: String,
    val size: Long,
) {
    fun toMediaItem(): MediaItem = MediaItem.Builder()
        .setMediaId(filename)
        .setUri(Uri.parse(url))
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist("Traktor Mixy")
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .build(),
        )
        .build()
}
