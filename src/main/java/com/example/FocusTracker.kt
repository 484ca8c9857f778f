package com.example

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

class FocusTracker(
    private val isFocused: MutableState<Boolean>
) : (FocusState) -> Unit {
    
    /**
     * Mirrors focus into state so composables reading it recompose on change.
     */
    override fun invoke(focusState: FocusState) {
        isFocused.value = focusState.isFocused
    }
}
