/*
 * Focus callback that stores this card's index in the view model each time the card gains focus.
 */
package com.example

import androidx.compose.ui.focus.FocusState

class FocusedIndexUpdater(private val activity: MainActivity, private val index: Int) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        if (focusState.isFocused) activity.viewModel.setFocusedIndexDirectly(index)
    }
}
