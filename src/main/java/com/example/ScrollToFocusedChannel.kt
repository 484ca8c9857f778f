/*
 * Animates the grid to bring the focused channel's item into view. It skips the scroll when the
 * list is empty or the focused index lies outside it.
 */
package com.example

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State

class ScrollToFocusedChannel(
    private val gridState: LazyGridState,
    private val channels: State<List<Channel>>,
    private val focusedChannelIndex: State<Int>
) : suspend () -> Unit {
    override suspend fun invoke() {
        if (channels.value.isNotEmpty() && focusedChannelIndex.value in channels.value.indices) {
            gridState.animateScrollToItem(focusedChannelIndex.value)
        }
    }
}
