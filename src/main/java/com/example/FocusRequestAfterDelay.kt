/*
 * Returns focus to the focused channel's card after a 250 ms wait, but only while the drawer is
 * visible and the index is valid for a non-empty list; any exception from requestFocus is ignored.
 */
package com.example

import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

class FocusRequestAfterDelay(
    private val focusRequesters: Map<Int, FocusRequester>,
    private val isDrawerVisible: State<Boolean>,
    private val channels: State<List<Channel>>,
    private val focusedChannelIndex: State<Int>
) : suspend () -> Unit {
    override suspend fun invoke() {
        if (isDrawerVisible.value && channels.value.isNotEmpty() && focusedChannelIndex.value in channels.value.indices) {
            delay(250)
            try {
                focusRequesters[focusedChannelIndex.value]?.requestFocus()
            } catch (_: Exception) {}
        }
    }
}
