/*
 * Fetches one GitHub release through its REST API and turns the release assets into a
 * filename-sorted list of Track objects. It also offers helpers that pick a starting track and
 * derive display titles from filenames. load does blocking network I/O on the calling thread and
 * throws IllegalStateException on a non-2xx status, a missing asset list or an empty result.
 */
package pl.dorrizo.player

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal object TrackCatalog {
    /** A Java system property that points the catalog at another release address. */
    const val RELEASE_URL_PROPERTY = "pl.dorrizo.player.release_url"
    private const val RELEASE_URL =
        "https://api.github.com/repos/example-owner/traktor-mix-library/releases/tags/v1"

    fun load(): List<Track> {
        val connection = URL(System.getProperty(RELEASE_URL_PROPERTY, RELEASE_URL)).openConnection() as HttpURLConnection
        connection.connectTimeout = 12_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("Accept", "application/vnd.github+json")
        connection.setRequestProperty("User-Agent", "DorriZoAndroid")
        try {
            val status = connection.responseCode
            if (status !in 200..299) throw IllegalStateException("GitHub zwrócił HTTP $status")
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val assets = JSONObject(body).optJSONArray("assets")
                ?: throw IllegalStateException("GitHub nie zwrócił listy utworów")
            val tracks = buildList {
                for (index in 0 until assets.length()) {
                    val asset = assets.getJSONObject(index)
                    val filename = asset.optString("name")
                    val url = asset.optString("browser_download_url")
                    val size = asset.optLong("size")
                    // An asset is used only if it is an .mp3 with a positive size and an https
                    // download URL; all other assets are skipped silently.
                    if (filename.endsWith(".mp3", ignoreCase = true) &&
                        url.startsWith("https://") &&
                        size > 0
                    ) {
                        add(Track(filename, readableTitle(filename), url, size))
                    }
                }
            }.sortedBy { it.filename }
            if (tracks.isEmpty()) throw IllegalStateException("Nie znaleziono plików MP3 w wydaniu GitHub")
            return tracks
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Falls back to the first track when the filename is null or matches no track.
     */
    internal fun resumeIndex(tracks: List<Track>, filename: String?): Int =
        tracks.indexOfFirst { it.filename == filename }.takeIf { it >= 0 } ?: 0

    /**
     * Example: 01.Mix.-.DJ.-.Artist.-.Song.mp3 loses its extension, its leading number and the
     * leading dot, becomes Mix - DJ - Artist - Song, and yields Artist - Song.
     */
    internal fun readableTitle(filename: String): String {
        val name = filename
            .substringBeforeLast('.')
            .replace(Regex("^\\d+"), "")
            .trimStart('.', '-', '_', ' ')
            .replace(".-.", " - ")
            .replace('.', ' ')
            .replace('_', ' ')
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .joinToString(" ")
        val parts = name.split(" - ").map { it.trim() }
        val title = when {
            parts.size >= 3 && parts[0].equals("Mix", true) && parts[1].equals("DJ", true) ->
                parts.drop(2).joinToString(" - ")
            // With two or more parts, the first part is dropped as a prefix, so Artist - Song
            // gives Song.
            parts.size >= 2 -> parts.drop(1).joinToString(" - ")
            else -> name
        }
        return title.ifBlank { "Nieznany utwór" }
    }
}
