package com.example

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the jobs rest on: the playlist's parsing and fetching, and the view model's lists and moves. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private var servers: Servers? = null

    @After
    fun stop() {
        Host.run(100)
        servers?.close()
    }

    @Test
    fun parsesNamesLogosGroupsAndBareStreamLines() {
        val channels = M3uParser.parseContent(
            """
            #EXTM3U
            #EXTINF:-1 tvg-logo="http://l/a.png" group-title="News",  News One
            http://s/1
            #EXTVLCOPT:http-user-agent=x
            #EXTINF:-1 group-title="Sports",
            http://s/2

            http://s/3
            """.trimIndent()
        )
        assertEquals(
            listOf(
                Channel("ch_1", "News One", "http://s/1", "http://l/a.png", "News"),
                Channel("ch_2", "Channel 2", "http://s/2", null, "Sports"),
                Channel("ch_3", "Channel 3", "http://s/3", null, "General")
            ),
            channels
        )
    }

    @Test
    fun fetchTriesTheHttpsTwinThenFallsBack() = runBlocking {
        val fallback = listOf(Channel("fb_1", "Broadcast (Main Server)", "http://stream.example/tv.m3u8", null, "General"))
        var failing = "http"
        servers = Servers { if (it.requestUrl!!.scheme == failing) MockResponse().setResponseCode(404) else null }
        assertEquals("News 24", M3uParser.parseFromUrl("http://channels.example/tv.m3u8").first().name)
        // an https playlist that fails is not fetched again over plain http
        failing = "https"
        assertEquals(fallback, M3uParser.parseFromUrl("https://channels.example/tv.m3u8"))
        servers?.close()
        servers = null
        assertEquals(fallback, M3uParser.parseFromUrl("http://channels.example/tv.m3u8"))
    }

    @Test
    fun categoriesLeaveOutGeneralAndFilterTheChannels() {
        servers = Servers()
        val viewModel = PlayerViewModel()
        Host.runUntil { viewModel.channels.value.isNotEmpty() }
        assertEquals(listOf("ALL", "News", "Sports"), viewModel.categories.value)
        assertEquals(4, viewModel.filteredChannels.value.size)
        viewModel.selectCategory("Sports")
        assertEquals(listOf("Sport One"), viewModel.filteredChannels.value.map { it.name })
    }

    @Test
    fun channelSelectionAndCategoryMovesWrapAround() {
        servers = Servers()
        val viewModel = PlayerViewModel()
        Host.runUntil { viewModel.channels.value.isNotEmpty() }
        viewModel.previousChannel()
        assertEquals(3, viewModel.playingChannelIndex.value)
        viewModel.nextChannel()
        assertEquals(0, viewModel.playingChannelIndex.value)
        viewModel.moveSelectionUp()
        assertEquals(3, viewModel.focusedChannelIndex.value)
        viewModel.moveSelectionDown()
        assertEquals(0, viewModel.focusedChannelIndex.value)
        viewModel.previousCategory()
        assertEquals("Sports", viewModel.selectedCategory.value)
        viewModel.nextCategory()
        assertEquals("ALL", viewModel.selectedCategory.value)
        // zapping from a channel outside the category starts at its first channel
        viewModel.selectCategory("Sports")
        viewModel.nextChannel()
        assertEquals(1, viewModel.playingChannelIndex.value)
    }

    @Test
    fun updateFailuresAreShown() {
        servers = Servers { if (it.path == "/player.apk") MockResponse().setResponseCode(500) else null }
        val viewModel = PlayerViewModel()
        val context = RuntimeEnvironment.getApplication()
        viewModel.startUpdateDownload(context, "https://updates.example/player.apk")
        Host.runUntil { viewModel.notificationText.value == "Update failed: Server error: 500" }
        assertEquals(false, viewModel.isDownloading.value)
        viewModel.startUpdateDownload(context, "https://nowhere.example/player.apk")
        Host.runUntil { viewModel.notificationText.value?.startsWith("Update failed: ") == true }
    }
}
