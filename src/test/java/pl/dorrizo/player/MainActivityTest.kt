/*
 * Checks that launching MainActivity through onScreen connects a controller to PlayerService's
 * session.
 */
package pl.dorrizo.player

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val screen = createEmptyComposeRule()

    @Test
    fun startComposesTheScreenWithAControllerOnPlayerService() {
        onScreen(screen) { service ->
            // The play button is enabled only with a connected controller.
            screen.onNodeWithContentDescription("Odtwórz").assertIsEnabled()
            // single() fails unless the service holds exactly one session, and a non-empty
            // connectedControllers list shows that the activity's controller has joined it.
            assertTrue(service.sessions.single().connectedControllers.isNotEmpty())
        }
    }
}
