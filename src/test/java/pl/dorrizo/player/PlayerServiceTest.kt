/*
 * Tests PlayerService as a media library session through a MediaBrowser and a MediaController
 * built on its token, with no activity running. It covers browse and search paging, expanding bare
 * media IDs into catalog items, playback resumption from saved preferences, state saving, and the
 * rule for when onTaskRemoved stops the service. The three filenames are the catalog's tracks in
 * index order 0, 1 and 2.
 */
package pl.dorrizo.player

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaLibraryService.MediaLibrarySession
import com.google.common.util.concurrent.ListenableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PlayerServiceTest {
    private val polka = "01.Mix.-.DJ.-.Traktor.-.Polka.mp3"
    private val zniwa = "02.Mix.-.DJ.-.Kombajn.-.Zniwa.mp3"
    private val orka = "03.Mix.-.DJ.-.Orka.-.Pole.mp3"

    /**
     * await pumps the main looper until the future is done; value!! fails the test on an error
     * result, which carries no value.
     */
    private fun ListenableFuture<LibraryResult<com.google.common.collect.ImmutableList<MediaItem>>>.ids() =
        await().value!!.map { it.mediaId }

    @Test
    fun browseGivesTheRootItsTracksPageByPageAndItems() = serving { service ->
        val browser = connectBrowser()
        assertEquals(PlayerService.ROOT_ID, browser.getLibraryRoot(null).await().value!!.mediaId)
        // Paging is page times pageSize: page 0 of size 2 gives tracks 0 and 1, and page 1 gives
        // index 2 onward, which is only orka.
        assertEquals(listOf(polka, zniwa), browser.getChildren(PlayerService.ROOT_ID, 0, 2, null).ids())
        assertEquals(listOf(orka), browser.getChildren(PlayerService.ROOT_ID, 1, 2, null).ids())
        // An unknown parent gets an empty list rather than an error, while an unknown item ID gets
        // RESULT_ERROR_BAD_VALUE.
        assertEquals(emptyList<String>(), browser.getChildren("inny", 0, 2, null).ids())
        assertEquals("Kombajn - Zniwa", browser.getItem(zniwa).await().value!!.mediaMetadata.title)
        assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, browser.getItem("brak.mp3").await().resultCode)
        // Media3's browsers never send a bad page or size, so the service's callback is asked directly.
        val session = service.sessions.single() as MediaLibrarySession
        // The session's callback is reached through its getImpl by reflection so that it can be
        // called with arguments a browser would not send.
        val callback = ReflectionHelpers.getField<MediaLibrarySession.Callback>(ReflectionHelpers.callInstanceMethod<Any>(session, "getImpl"), "callback")
        val info = session.connectedControllers.first()
        // A negative page is rejected, and so is a page size of 0 in a search.
        assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, callback.onGetChildren(session, info, PlayerService.ROOT_ID, -1, 2, null).await().resultCode)
        assertEquals(LibraryResult.RESULT_ERROR_BAD_VALUE, callback.onGetSearchResult(session, info, "a", 0, 0, null).await().resultCode)
        browser.release()
    }

    @Test
    fun searchCountsTitleMatchesAndPagesThem() = serving {
        var count = -1
        val browser = MediaBrowser.Builder(Host.app, token()).setListener(object : MediaBrowser.Listener {
            override fun onSearchResultChanged(browser: MediaBrowser, query: String, itemCount: Int, params: MediaLibraryService.LibraryParams?) {
                count = itemCount
            }
        }).buildAsync().await()
        // search answers success at once and reports the match count later through
        // onSearchResultChanged, so the count is pumped for. "ORKA" matches one title ignoring
        // case, while "a" matches all three, and page 1 of size 2 then holds only the third.
        assertEquals(LibraryResult.RESULT_SUCCESS, browser.search("ORKA", null).await().resultCode)
        assertTrue(Host.pumpUntil { count == 1 })
        assertEquals(listOf(orka), browser.getSearchResult("ORKA", 0, 10, null).ids())
        browser.search("a", null).await()
        assertTrue(Host.pumpUntil { count == 3 })
        assertEquals(listOf(orka), browser.getSearchResult("a", 1, 2, null).ids())
        browser.release()
    }

    private fun item(id: String) = MediaItem.Builder().setMediaId(id).build()

    @Test
    fun aSingleIdBecomesTheCatalogAtThatTrackAndUnknownIdsFail() = serving { service ->
        val controller = connectController()
        // A single ID becomes the whole three-track catalog, positioned at that track (index 1).
        controller.setMediaItem(item(zniwa))
        assertTrue(Host.pumpUntil { service.player.mediaItemCount == 3 })
        assertEquals(1, service.player.currentMediaItemIndex)
        // addMediaItem appends one resolved item that has a localConfiguration, making four items.
        controller.addMediaItem(item(orka))
        assertTrue(Host.pumpUntil { service.player.mediaItemCount == 4 })
        assertNotNull(service.player.getMediaItemAt(3).localConfiguration)
        // An unknown ID, whether added or set, changes nothing: after a second of pumping the
        // count is still 4.
        controller.addMediaItem(item("brak.mp3"))
        controller.setMediaItem(item("brak.mp3"))
        Host.pumpUntil(1_000) { false }
        assertEquals(4, service.player.mediaItemCount)
        controller.release()
    }

    @Test
    fun playbackResumptionBringsBackTheSavedTrackAndPosition() {
        prefs.edit().putString(PlayerService.KEY_TRACK, orka).putLong(PlayerService.KEY_POSITION, 800).commit()
        serving { service ->
            val controller = connectController()
            // play() on an empty player makes the service restore the catalog at the saved track
            // (index 2) and at or past the saved 800 ms.
            controller.play()
            assertTrue(Host.pumpUntil { service.player.mediaItemCount == 3 && service.player.isPlaying })
            assertEquals(2, service.player.currentMediaItemIndex)
            assertTrue(service.player.currentPosition >= 800)
            controller.release()
        }
    }

    @Test
    fun stateIsSavedAndARemovedTaskStopsOnlyAPausedUnarmedService() {
        serving { service ->
            val controller = connectController()
            controller.setMediaItem(item(polka))
            controller.shuffleModeEnabled = true
            controller.prepare()
            controller.play()
            // The position is saved while playing, and the track and shuffle flag are saved too; a
            // track change saves the new track right away.
            assertTrue("saved every second while playing", Host.pumpUntil { prefs.getLong(PlayerService.KEY_POSITION, 0) > 0 })
            assertEquals(polka, prefs.getString(PlayerService.KEY_TRACK, null))
            assertTrue(prefs.getBoolean(PlayerService.KEY_SHUFFLE, false))
            controller.seekToDefaultPosition(2)
            assertTrue(Host.pumpUntil { service.player.currentMediaItemIndex == 2 })
            assertEquals("saved on a track change", orka, prefs.getString(PlayerService.KEY_TRACK, null))
            // While playing, removing the task does not stop the service; once paused but armed
            // for Bluetooth, it still does not stop.
            service.onTaskRemoved(null)
            assertFalse("playing goes on", shadowOf(service).isStoppedBySelf)
            controller.pause()
            assertTrue(Host.pumpUntil { !service.player.playWhenReady })
            prefs.edit().putBoolean(PlayerService.KEY_AUTO_RESUME_ARMED, true).commit()
            service.onTaskRemoved(null)
            assertFalse("armed for Bluetooth", shadowOf(service).isStoppedBySelf)
            prefs.edit().putBoolean(PlayerService.KEY_AUTO_RESUME_ARMED, false).commit()
            controller.seekTo(1_500)
            assertTrue(Host.pumpUntil { service.player.currentPosition == 1_500L })
            // Paused and unarmed, the service stops itself and saves the 1500 ms position first.
            service.onTaskRemoved(null)
            assertTrue(shadowOf(service).isStoppedBySelf)
            assertEquals("saved on task removal", 1_500L, prefs.getLong(PlayerService.KEY_POSITION, 0))
            controller.seekTo(500)
            assertTrue(Host.pumpUntil { service.player.currentPosition == 500L })
            controller.release()
        }
        // The later seek to 500 ms is saved when serving destroys the service.
        assertEquals("saved on destroy", 500L, prefs.getLong(PlayerService.KEY_POSITION, 0))
    }
}
