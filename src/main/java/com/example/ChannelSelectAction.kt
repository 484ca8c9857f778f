/*
 * On click, selects the channel if its card already had focus; otherwise it only records the card
 * as focused and shows a notice naming the channel.
 */
package com.example

class ChannelSelectAction(
    private val isCurrentlyFocused: Boolean,
    private val activity: MainActivity,
    private val index: Int,
    private val channel: Channel
) : () -> Unit {
    override fun invoke() {
        if (isCurrentlyFocused) {
            activity.viewModel.selectChannel(index)
        } else {
            activity.viewModel.setFocusedIndexDirectly(index)
            activity.viewModel.showNotification("Selected: ${channel.name}")
        }
    }
}
