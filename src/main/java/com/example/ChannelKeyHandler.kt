/*
 * Handles key events for the channel at one grid position. On key down, a center, Enter or numpad
 * Enter key selects that channel through the view model. Up from positions 0 to 3 moves focus to
 * the selected category's tab. Handled keys return true; other keys and key-up events return false
 * so they are passed on.
 */
package com.example

import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

class ChannelKeyHandler(
    private val activity: MainActivity,
    private val index: Int,
    private val categoryFocusRequesters: Map<Int, FocusRequester>,
    private val categories: State<List<String>>,
    private val selectedCategory: State<String>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return if (event.type == KeyEventType.KeyDown) {
            when {
                event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter -> {
                    activity.viewModel.selectChannel(index)
                    true
                }
                event.key == Key.DirectionUp && index < 4 -> {
                    // An unknown selected category gives -1, which is raised to 0 so the first tab
                    // gets focus.
                    val catIdx = categories.value.indexOf(selectedCategory.value).coerceAtLeast(0)
                    try { 
                        categoryFocusRequesters[catIdx]?.requestFocus() 
                        true
                    } catch (_: Exception) { false }
                }
                else -> false
            }
        } else {
            false
        }
    }
}
