package com.example

import kotlinx.coroutines.delay

class SkipChannelOnError(
    private val activity: MainActivity
) {
    /**
     * Suspends, so cancelling the calling coroutine during the delay skips nothing.
     */
    suspend fun run() {
        // Wait 2.5 seconds before skipping to the next channel
        delay(2500)
        activity.viewModel.nextChannel()
    }
}
