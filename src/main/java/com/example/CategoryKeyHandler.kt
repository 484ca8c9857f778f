package com.example

import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class CategoryKeyHandler(
    private val activity: MainActivity,
    private val category: String,
    private val focusRequesters: Map<Int, FocusRequester>,
    private val channels: State<List<Channel>>,
    private val focusedChannelIndex: State<Int>
) : (KeyEvent) -> Boolean {
    
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown) {
            if (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter) {
                activity.viewModel.selectCategory(category)
                return true
            }
            if (event.key == Key.DirectionDown) {
                if (channels.value.isNotEmpty()) {
                    // Clamps a stale index into range; for example, index 7 with 5 channels
                    // focuses 4.
                    val targetIdx = focusedChannelIndex.value.coerceIn(channels.value.indices)
                    // If requestFocus throws, the key falls through to false, so default
                    // navigation can still run.
                    try {
                        // A missing requester still returns true and consumes the key.
                        focusRequesters[targetIdx]?.requestFocus()
                        return true
                    } catch (e: Exception) {
                    }
                }
            }
        }
        return false
    }
}
