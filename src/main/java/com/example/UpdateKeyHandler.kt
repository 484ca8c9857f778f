package com.example

import android.content.Context
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

class UpdateKeyHandler(
    private val activity: MainActivity,
    private val context: Context
) : (KeyEvent) -> Boolean {
    
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down of a select key starts the download. The matching key-up returns false and
        // passes on to other handlers.
        if (event.type == KeyEventType.KeyDown &&
            (event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter)
        ) {
            activity.viewModel.startUpdateDownload(context, "https://updates.example/player.apk")
            return true
        }
        return false
    }
}
