package com.example

import androidx.compose.runtime.State

class FirstChannelAutoPlay(
    private val activity: MainActivity,
    private val allChannels: State<List<Channel>>,
    private val playingChannelIndex: State<Int>
) {
    fun run() {
        // This bounds check guards the list access below. An empty list or an out-of-range index
        // plays nothing.
        if (allChannels.value.isNotEmpty() && 
            playingChannelIndex.value >= 0 && 
            playingChannelIndex.value < allChannels.value.size
        ) {
            val active = allChannels.value[playingChannelIndex.value]
            activity.playStream(active.url)
        }
    }
}
