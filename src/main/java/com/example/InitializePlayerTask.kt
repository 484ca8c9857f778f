package com.example

class InitializePlayerTask(
    private val activity: MainActivity
) {
    /**
     * Calls initializePlayer directly on the caller's thread, without posting it.
     */
    fun run() {
        activity.initializePlayer()
    }
}
