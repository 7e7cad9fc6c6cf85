/*
 * Draws two pill-shaped buttons that flip a Boolean state owned by the caller: the first sets it
 * false and the second sets it true. Both read the same MutableState, so a change recomposes both
 * and exactly one shows the selected style at a time.
 */
package pl.dorrizo.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Tab switcher between the track list and the play queue
@Composable
internal fun LazyItemScope.TabsRowItem(
    showQueue: MutableState<Boolean>
) {
    // Arrangement.spacedBy keeps the buttons at their own width with a 10 dp gap, packed at the
    // start, so any leftover row width stays empty.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A 999 dp corner radius is larger than half the button height, so the corners clamp into
        // fully round ends. Tapping the already selected button writes the same value again and
        // leaves the state unchanged.
        Surface(
            onClick = { showQueue.value = false },
            shape = RoundedCornerShape(999.dp),
            color = if (!showQueue.value) SpotifyGreen else CardBlack
        ) {
            // The text color follows the same condition as the Surface fill: black on the selected
            // fill, white on the unselected one.
            Text(
                text = "Utwory",
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                color = if (!showQueue.value) Color.Black else Color.White,
                fontWeight = FontWeight.SemiBold
            )
        }
        // Mirrors the first button with the condition inverted, so it is selected when showQueue
        // is true.
        Surface(
            onClick = { showQueue.value = true },
            shape = RoundedCornerShape(999.dp),
            color = if (showQueue.value) SpotifyGreen else CardBlack
        ) {
            Text(
                text = "Kolejka",
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                color = if (showQueue.value) Color.Black else Color.White,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
