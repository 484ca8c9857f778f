package com.example

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class ResizeKeyHandler(
    private val activity: MainActivity
) : (KeyEvent) -> Boolean {
    
    /**
     * Acts on key-down only, so one press cycles once. All other events return false and
     * propagate.
     */
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown &&
            (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter)
        ) {
            activity.viewModel.cycleResizeMode()
            return true
        }
        return false
    }
}
