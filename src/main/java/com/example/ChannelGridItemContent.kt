/*
 * Draws one cell of a channel grid: either the channel's logo or a colored initials badge, with
 * the channel name underneath. Each cell's background, border and name styling come from comparing
 * the cell with the playing channel and the focused grid position. Focus changes, key presses and
 * clicks go to small handler objects that take the activity and the cell index; each one is
 * remembered so it is rebuilt only when its inputs change. Focus requesters are kept per index in
 * a map the caller shares, so other code can move focus to a given cell.
 */
package com.example

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.ui.theme.NeonAccent
import com.example.ui.theme.PureWhite
import kotlin.math.abs

/**
 * Holds the grid's data and shared state holders; reading their values while composing makes a
 * cell recompose when the playing or focused index changes.
 */
class ChannelGridItemContent(
    private val items: List<Channel>,
    private val focusRequesters: MutableMap<Int, FocusRequester>,
    private val activity: MainActivity,
    private val categories: State<List<String>>,
    private val selectedCategory: State<String>,
    private val categoryFocusRequesters: Map<Int, FocusRequester>,
    private val allChannels: State<List<Channel>>,
    private val playingChannelIndex: State<Int>,
    private val focusedChannelIndex: State<Int>
) {
        @Composable
        operator fun invoke(
            itemScope: LazyGridItemScope,
            index: Int
        ) {
            // The index must be inside items, or this lookup throws.
            val channel = items[index]
            // The playing index points into allChannels rather than items, so the two are matched
            // by id; this lets items be a filtered subset. A playing index out of range, such as
            // -1, makes getOrNull return null.
            val isPlaying = allChannels.value.getOrNull(playingChannelIndex.value)?.id == channel.id
            // Focus is matched by grid position, not by id, unlike the playing check above.
            val isFocused = index == focusedChannelIndex.value
            // Focus wins over playing: a focused cell gets alpha 0.12 even when it is also
            // playing, a playing cell gets 0.06 and any other cell gets 0.02.
            val itemBgColor = if (isFocused) Color.White.copy(alpha = 0.12f) else if (isPlaying) Color.White.copy(
                alpha = 0.06f
            ) else Color.White.copy(alpha = 0.02f)
            // A null brush means no border at all, which is the case for cells that are neither
            // focused nor playing.
            val itemBorderBrush = if (isFocused) {
                Brush.sweepGradient(listOf(NeonAccent.copy(alpha = 0.6f), NeonAccent.copy(alpha = 0.2f)))
            } else {
                if (isPlaying) Brush.sweepGradient(
                    listOf(
                        Color.White.copy(alpha = 0.12f),
                        Color.White.copy(alpha = 0.04f)
                    )
                ) else null
            }
            // getOrPut makes a requester the first time an index is drawn and then reuses it on
            // later recompositions. It also writes it into the shared map, so the same index
            // always maps to the same requester; this code does not remove entries.
            val focusRequester = focusRequesters.getOrPut(index) { FocusRequester() }
            // Order matters here: clip comes before background so the fill has rounded corners,
            // and padding comes last so the content is inset while the border and the click area
            // cover the whole cell.
            val cellModifier = Modifier.fillMaxWidth().clip(
                RoundedCornerShape(
                    12.dp
                )
            ).background(itemBgColor).then(
                if (itemBorderBrush != null) Modifier.border(
                    2.dp, itemBorderBrush, RoundedCornerShape(12.dp)
                ) else Modifier
            ).focusRequester(
                focusRequester
            ).onFocusChanged(
                remember(
                    activity,
                    index
                ) { FocusedIndexUpdater(activity, index) }).onKeyEvent(
                remember(
                    activity,
                    index,
                    categories,
                    selectedCategory,
                    categoryFocusRequesters
                ) {
                    // Remembered with the category state and the category requesters as keys, so
                    // the handler is rebuilt when any of them changes.
                    ChannelKeyHandler(
                        activity, index, categoryFocusRequesters, categories, selectedCategory
                    )
                }).clickable(onClick = remember(isFocused, activity, index, channel) {
                // isFocused is one of the keys, so the click action is rebuilt whenever this cell
                // gains or loses focus and always holds the current focus flag.
                ChannelSelectAction(isFocused, activity, index, channel)
            }).padding(12.dp).testTag("channel_item_$index")
            Column(
                modifier = cellModifier,
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier.size(68.dp).clip(RoundedCornerShape(10.dp))
                        .background(Color.White.copy(alpha = 0.02f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A non-empty logo URL loads the image, with a play icon shown if loading
                    // fails. A null or empty URL falls through to the initials badge.
                    if (!channel.logoUrl.isNullOrEmpty()) {
                        AsyncImage(
                            model = channel.logoUrl,
                            contentDescription = channel.name,
                            modifier = Modifier.fillMaxSize().padding(4.dp),
                            error = rememberVectorPainter(Icons.Default.PlayArrow),
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        // Initials from the first two words of the name
                        val words =
                            channel.name.split(" ", "-", "_").filter { it.isNotEmpty() }
                                .take(2)
                        // Remembered so the same transform instance is reused across
                        // recompositions.
                        val initialsTransform = remember<(String) -> CharSequence> { InitialOf() }
                        var initials = words.joinToString("", transform = initialsTransform)
                            .uppercase()
                        // Fallback for names that split into no non-empty words. For example, "--"
                        // gives an empty word list, so the badge shows "--" from the first two
                        // characters.
                        if (initials.isEmpty()) {
                            initials = channel.name.take(2).uppercase()
                        }
                        // Gradient pairs for the initials placeholder
                        val logoGradients: List<List<Color>> = listOf(
                            listOf(Color(0xFF2563EB), Color(0xFF1D4ED8)), // Blue
                            listOf(Color(0xFF10B981), Color(0xFF047857)), // Green
                            listOf(Color(0xFFF59E0B), Color(0xFFD97706)), // Amber
                            listOf(Color(0xFFEF4444), Color(0xFFB91C1C)), // Red
                            listOf(Color(0xFF8B5CF6), Color(0xFF6D28D9)), // Violet
                            listOf(Color(0xFFEC4899), Color(0xFFBE185D)), // Pink
                            listOf(Color(0xFF06B6D4), Color(0xFF0891B2))  // Cyan
                        )
                        // The name's hash chooses the color, so the same name gets the same pair
                        // every time. For example, a hash of 10 gives 10 % 7 = 3, which is the red
                        // pair.
                        val gradientColors = logoGradients[abs(channel.name.hashCode()) % logoGradients.size]
                        Box(
                            modifier = Modifier.fillMaxSize()
                                .background(Brush.linearGradient(gradientColors)),
                            contentAlignment = Alignment.Center
                        ) {
                            // Heavy weight with slightly tightened spacing keeps two letters
                            // compact inside the 68dp badge.
                            Text(
                                text = initials, color = Color.White, fontSize = 20.sp,
                                fontWeight = FontWeight.Black, letterSpacing = (-0.5).sp
                            )
                        }
                    }
                }
                // Channel name, up to two centered lines
                Text(
                    text = channel.name,
                    modifier = Modifier.fillMaxWidth(),
                    color = if (isFocused) NeonAccent else PureWhite,
                    fontSize = 12.sp,
                    fontWeight = if (isPlaying || isFocused) FontWeight.Bold else FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
    }
