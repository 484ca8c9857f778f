/*
 * Holds the UI state of a channel player as StateFlows and changes it in response to user actions.
 * On creation it loads an M3U playlist, derives category names from the channel groups, and
 * filters the channel list by the selected category. The navigation methods keep two indices in
 * step. playingChannelIndex points into the full channel list, and focusedChannelIndex points into
 * the filtered list. Each move therefore looks a channel up in one list and finds it with indexOf
 * in the other. The drawer, the OSD and the notification text each clear themselves after a delay
 * through a cancellable Job, and an update download runs on the IO dispatcher and then hands the
 * saved file to the package installer.
 */
package com.example

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.ui.AspectRatioFrameLayout
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class PlayerViewModel : ViewModel() {

    // Channels state
    private val _channels = MutableStateFlow<List<Channel>>(emptyList())
    val channels: StateFlow<List<Channel>> = _channels.asStateFlow()

    // Filtered by category
    private val _filteredChannels = MutableStateFlow<List<Channel>>(emptyList())
    /**
     * Refers to the same list as channels while the category is "ALL". Otherwise it holds only the
     * channels whose group equals the selected category exactly.
     */
    val filteredChannels: StateFlow<List<Channel>> = _filteredChannels.asStateFlow()

    // Categories list
    private val _categories = MutableStateFlow<List<String>>(listOf("ALL"))
    /**
     * "ALL" is the first entry. updateFilteredChannels treats it as "no filter" rather than as a
     * group name.
     */
    val categories: StateFlow<List<String>> = _categories.asStateFlow()

    // Selected category filter
    private val _selectedCategory = MutableStateFlow("ALL")
    val selectedCategory: StateFlow<String> = _selectedCategory.asStateFlow()

    // Currently playing channel index
    private val _playingChannelIndex = MutableStateFlow(0)
    /**
     * Index into the full channels list, not into the filtered one. Lookups use indexOf, which
     * matches by equality, so two equal channels always resolve to the first one.
     */
    val playingChannelIndex: StateFlow<Int> = _playingChannelIndex.asStateFlow()

    // Focused selection index in drawer/list
    private val _focusedChannelIndex = MutableStateFlow(0)
    /**
     * Index into filteredChannels. updateFilteredChannels clamps it into range whenever that list
     * changes.
     */
    val focusedChannelIndex: StateFlow<Int> = _focusedChannelIndex.asStateFlow()

    // Drawer visibility
    private val _isDrawerVisible = MutableStateFlow(true)
    val isDrawerVisible: StateFlow<Boolean> = _isDrawerVisible.asStateFlow()

    // Loading state
    private val _isLoading = MutableStateFlow(true)
    /**
     * Starts true so the UI shows loading until loadChannels has published its first result.
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Overlay OSD
    private val _osdType = MutableStateFlow(OsdType.NONE)
    val osdType: StateFlow<OsdType> = _osdType.asStateFlow()

    private val _osdValue = MutableStateFlow(0)
    /**
     * Kept after osdType falls back to NONE. Only the type is reset by the timer.
     */
    val osdValue: StateFlow<Int> = _osdValue.asStateFlow()

    private val _notificationText = MutableStateFlow<String?>(null)
    val notificationText: StateFlow<String?> = _notificationText.asStateFlow()

    // Update/Download Progress
    private val _isDownloading = MutableStateFlow(false)
    val isDownloading: StateFlow<Boolean> = _isDownloading.asStateFlow()

    private val _downloadProgress = MutableStateFlow(0f)
    val downloadProgress: StateFlow<Float> = _downloadProgress.asStateFlow()

    // Screen resize mode of the player view: fit, stretch (fill) or zoom
    private val _resizeMode = MutableStateFlow(AspectRatioFrameLayout.RESIZE_MODE_FILL)
    val resizeMode: StateFlow<Int> = _resizeMode.asStateFlow()

    // Welcome Screen state
    private val _showWelcomeScreen = MutableStateFlow(false)
    val showWelcomeScreen: StateFlow<Boolean> = _showWelcomeScreen.asStateFlow()

    /**
     * Each job is cancelled before it is replaced. Only the latest countdown can then clear its
     * state, and an older one cannot hide something shown later.
     */
    private var inactivityJob: Job? = null
    private var osdJob: Job? = null
    private var notifJob: Job? = null

    /**
     * Loading starts as soon as the ViewModel is constructed, so the playlist request is already
     * running before any UI collects the flows.
     */
    init {
        loadChannels()
    }

    /**
     * The hide coroutine is not stored, so a later call with false does not cancel a pending hide
     * started by an earlier true.
     */
    fun setFirstLaunch(isFirst: Boolean) {
        _showWelcomeScreen.value = isFirst
        if (isFirst) {
            viewModelScope.launch {
                delay(5000)
                _showWelcomeScreen.value = false
            }
        }
    }

    fun cycleResizeMode() {
        // Cycles FILL to ZOOM to FIT and back to FILL. Any other mode also goes to ZOOM through
        // the else branch.
        _resizeMode.value = when (_resizeMode.value) {
            AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            else -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        }
        // The label is read from the mode just set. For example, leaving FILL shows "AUTO FIT
        // (ZOOM)".
        val label = when (_resizeMode.value) {
            AspectRatioFrameLayout.RESIZE_MODE_FIT -> "FIT SCREEN"
            AspectRatioFrameLayout.RESIZE_MODE_FILL -> "STRETCH"
            else -> "AUTO FIT (ZOOM)"
        }
        showNotification("Screen Fit: $label")
    }

    fun startUpdateDownload(context: Context, url: String) {
        // Only one download runs at a time. Repeated taps while the flag is set are ignored.
        if (_isDownloading.value) return
        _isDownloading.value = true
        _downloadProgress.value = 0f
        showNotification("Starting update download...")

        viewModelScope.launch {
            try {
                // downloadApk reports its own failures through onError. The outer catch only
                // resets the flag and notifies for anything that still escapes it.
                downloadApk(
                    context = context,
                    url = url,
                    onProgress = { p -> _downloadProgress.value = p },
                    onSuccess = { file ->
                        _isDownloading.value = false
                        showNotification("Download completed! Installing...")
                        installApk(context, file)
                    },
                    onError = { err ->
                        _isDownloading.value = false
                        showNotification("Update failed: $err")
                    }
                )
            } catch (e: Exception) {
                _isDownloading.value = false
                showNotification("Error: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Runs on the IO dispatcher, so every callback is invoked on that background thread. Each
     * early return@withContext ends the download after onError has been called exactly once.
     */
    private suspend fun downloadApk(
        context: Context,
        url: String,
        onProgress: (Float) -> Unit,
        onSuccess: (File) -> Unit,
        onError: (String) -> Unit
    ) = withContext(Dispatchers.IO) {
        try {
            val client = OkHttpClient()
            val request = Request.Builder().url(url).build()
            // use closes the response, and with it the body stream, on every path, including the
            // early returns.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    onError("Server error: ${response.code}")
                    return@withContext
                }

                val responseBody = response.body ?: run {
                    onError("Empty response")
                    return@withContext
                }

                // The download uses a fixed file name in the app-specific external downloads
                // directory. Any earlier copy is deleted first so that a stale or partial file is
                // never installed.
                val outputFile = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "mollive.apk")
                if (outputFile.exists()) {
                    outputFile.delete()
                }

                // contentLength is -1 when the server sends no length. Progress is then never
                // reported and stays at 0 until the download finishes.
                val totalBytes = responseBody.contentLength()
                var downloadedBytes = 0L
                val buffer = ByteArray(8192)
                var bytesRead: Int

                responseBody.byteStream().use { input ->
                    FileOutputStream(outputFile).use { output ->
                        while (input.read(buffer).also { bytesRead = it } >= 0) {
                            output.write(buffer, 0, bytesRead)
                            downloadedBytes += bytesRead
                            if (totalBytes > 0) {
                                val progress = downloadedBytes.toFloat() / totalBytes.toFloat()
                                onProgress(progress)
                            }
                        }
                    }
                }

                // Called only after both use blocks have closed their streams, so the file on disk
                // is complete when installation starts.
                onSuccess(outputFile)
            }
        } catch (e: Exception) {
            Log.e("Update", "Failed to download: ${e.message}", e)
            onError(e.message ?: "Unknown error")
        }
    }

    /**
     * The authority must match a FileProvider declared as packageName plus ".fileprovider".
     * getUriForFile throws if the file lies outside that provider's configured paths, and the
     * catch turns this into a notification.
     */
    private fun installApk(context: Context, apkFile: File) {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // NEW_TASK allows starting the installer from a non-Activity context. The read
                // grant lets the installer open the content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile
            )
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e("Update", "Failed to install: ${e.message}", e)
            showNotification("Install failed: ${e.message}")
        }
    }

    private fun loadChannels() {
        viewModelScope.launch {
            _isLoading.value = true
            val parsedChannels = M3uParser.parseFromUrl("http://channels.example/tv.m3u8")
            _channels.value = parsedChannels

            // Extract unique categories
            val uniqueGroups = parsedChannels.mapNotNull { it.group }.distinct()
            // Empty, "general" and "genera" groups get no category tab, in any letter case. Their
            // channels stay reachable only under "ALL".
            val cleanCategories = uniqueGroups.filter {
                it.isNotEmpty() && !it.equals("general", ignoreCase = true) && !it.equals("genera", ignoreCase = true)
            }
            _categories.value = listOf("ALL") + cleanCategories

            updateFilteredChannels()
            _isLoading.value = false

            // When the list is empty, no inactivity timer is started, so the drawer stays visible
            // alongside the notification.
            if (parsedChannels.isNotEmpty()) {
                _playingChannelIndex.value = 0
                _focusedChannelIndex.value = 0
                resetInactivityTimer()
                showNotification("Channels Loaded Successfully!")
            } else {
                showNotification("No channels found. Using offline streams.")
            }
        }
    }

    /**
     * Rebuilds the filtered list from the current category and keeps the focus valid. For example,
     * a focus of 7 against 5 filtered channels becomes 4, and an empty result gives 0.
     */
    private fun updateFilteredChannels() {
        val cat = _selectedCategory.value
        val allChannels = _channels.value
        val filtered = if (cat == "ALL") {
            allChannels
        } else {
            allChannels.filter { it.group == cat }
        }
        _filteredChannels.value = filtered
        // Reset focus index if out of bounds
        if (filtered.isNotEmpty()) {
            _focusedChannelIndex.value = _focusedChannelIndex.value.coerceIn(0, filtered.size - 1)
        } else {
            _focusedChannelIndex.value = 0
        }
    }

    /**
     * Any string is accepted. A category matching no group yields an empty filtered list. Focus is
     * forced back to the top after the clamp in updateFilteredChannels.
     */
    fun selectCategory(category: String) {
        _selectedCategory.value = category
        updateFilteredChannels()
        _focusedChannelIndex.value = 0
        showNotification("Category: ${category.uppercase()}")
        resetInactivityTimer()
    }

    /**
     * indexOf gives -1 if the selected category is no longer listed. Both -1 and 0 wrap to the
     * last entry, so with 3 categories index 0 becomes 2.
     */
    fun previousCategory() {
        val cats = _categories.value
        if (cats.size <= 1) return
        val idx = cats.indexOf(_selectedCategory.value)
        val newIdx = if (idx <= 0) cats.size - 1 else idx - 1
        selectCategory(cats[newIdx])
    }

    /**
     * With 3 categories index 2 becomes 0, which is "ALL". An unlisted selection (-1) also lands
     * on 0.
     */
    fun nextCategory() {
        val cats = _categories.value
        if (cats.size <= 1) return
        val idx = cats.indexOf(_selectedCategory.value)
        val newIdx = (idx + 1) % cats.size
        selectCategory(cats[newIdx])
    }

    fun setDrawerVisible(visible: Boolean) {
        _isDrawerVisible.value = visible
        // On opening, the drawer highlights the playing channel if it is in the current filter,
        // otherwise the first row, and starts the auto-hide countdown.
        if (visible) {
            val playingChan = _channels.value.getOrNull(_playingChannelIndex.value)
            val filtered = _filteredChannels.value
            val focused = if (playingChan != null) filtered.indexOf(playingChan) else -1
            if (focused != -1) {
                _focusedChannelIndex.value = focused
            } else {
                _focusedChannelIndex.value = 0
            }
            resetInactivityTimer()
        } else {
            inactivityJob?.cancel()
        }
    }

    /**
     * A timer is armed only while the drawer is visible. Calls made while it is hidden just cancel
     * any pending hide.
     */
    fun resetInactivityTimer() {
        inactivityJob?.cancel()
        if (_isDrawerVisible.value) {
            inactivityJob = viewModelScope.launch {
                delay(5000) // 5 seconds
                _isDrawerVisible.value = false
            }
        }
    }

    fun triggerActivity() {
        resetInactivityTimer()
    }

    // Direct selection of a channel from the filtered channel list
    fun selectChannel(index: Int) {
        val filtered = _filteredChannels.value
        if (index in filtered.indices) {
            val chan = filtered[index]
            val globalIdx = _channels.value.indexOf(chan)
            _focusedChannelIndex.value = index
            if (globalIdx != -1) {
                _playingChannelIndex.value = globalIdx
            }
            _isDrawerVisible.value = false
            inactivityJob?.cancel()
        }
    }

    // Highlight selection without changing current playing channel
    fun setFocusedIndexDirectly(index: Int) {
        val filtered = _filteredChannels.value
        if (index in filtered.indices) {
            _focusedChannelIndex.value = index
            resetInactivityTimer()
        }
    }

    /**
     * Plays whatever row has focus. Unlike selectChannel, the drawer stays open if the channel
     * cannot be found in the full list.
     */
    fun playSelectedChannel() {
        val filtered = _filteredChannels.value
        val index = _focusedChannelIndex.value
        if (index in filtered.indices) {
            val chan = filtered[index]
            val globalIdx = _channels.value.indexOf(chan)
            if (globalIdx != -1) {
                _playingChannelIndex.value = globalIdx
                _isDrawerVisible.value = false
                inactivityJob?.cancel()
            }
        }
    }

    // Change channel (next/previous) within the filtered list, falling back to all channels
    fun nextChannel() {
        // Steps through the filtered list, or through the full list when the filter matches
        // nothing. For example, at position 4 of 5 the next position is (4+1)%5 = 0, and a playing
        // channel outside the list restarts at 0.
        val channelsList = if (_filteredChannels.value.isEmpty()) _channels.value else _filteredChannels.value
        if (channelsList.isEmpty()) return
        
        val currentGlobalChan = _channels.value.getOrNull(_playingChannelIndex.value)
        val currentFilteredIdx = if (currentGlobalChan != null) channelsList.indexOf(currentGlobalChan) else -1
        
        val nextFilteredIdx = if (currentFilteredIdx != -1) {
            (currentFilteredIdx + 1) % channelsList.size
        } else {
            0
        }
        
        val nextChan = channelsList[nextFilteredIdx]
        val nextGlobalIdx = _channels.value.indexOf(nextChan)
        if (nextGlobalIdx != -1) {
            _playingChannelIndex.value = nextGlobalIdx
        }
        _focusedChannelIndex.value = nextFilteredIdx
        resetInactivityTimer()
    }

    fun previousChannel() {
        // Mirrors nextChannel. Position 0 of 5 wraps to 4, and a playing channel outside the list
        // starts from the last entry.
        val channelsList = if (_filteredChannels.value.isEmpty()) _channels.value else _filteredChannels.value
        if (channelsList.isEmpty()) return
        
        val currentGlobalChan = _channels.value.getOrNull(_playingChannelIndex.value)
        val currentFilteredIdx = if (currentGlobalChan != null) channelsList.indexOf(currentGlobalChan) else -1
        
        val prevFilteredIdx = if (currentFilteredIdx != -1) {
            if (currentFilteredIdx - 1 < 0) channelsList.size - 1 else currentFilteredIdx - 1
        } else {
            channelsList.size - 1
        }
        
        val prevChan = channelsList[prevFilteredIdx]
        val prevGlobalIdx = _channels.value.indexOf(prevChan)
        if (prevGlobalIdx != -1) {
            _playingChannelIndex.value = prevGlobalIdx
        }
        _focusedChannelIndex.value = prevFilteredIdx
        resetInactivityTimer()
    }

    // Moving focus inside drawer
    fun moveSelectionUp() {
        // Moves focus only and wraps from the top row to the bottom. Each move restarts the
        // countdown so browsing keeps the drawer open.
        val filtered = _filteredChannels.value
        if (filtered.isEmpty()) return
        val idx = _focusedChannelIndex.value
        val newIdx = if (idx - 1 < 0) filtered.size - 1 else idx - 1
        _focusedChannelIndex.value = newIdx
        resetInactivityTimer()
    }

    fun moveSelectionDown() {
        val filtered = _filteredChannels.value
        if (filtered.isEmpty()) return
        val idx = _focusedChannelIndex.value
        val newIdx = (idx + 1) % filtered.size
        _focusedChannelIndex.value = newIdx
        resetInactivityTimer()
    }

    // Advances to the next channel
    fun playNextAutomatically() {
        nextChannel()
    }

    fun setLoading(loading: Boolean) {
        _isLoading.value = loading
    }

    // OSD updates
    fun showOSD(type: OsdType, value: Int) {
        _osdType.value = type
        _osdValue.value = value
        osdJob?.cancel()
        osdJob = viewModelScope.launch {
            delay(2000)
            _osdType.value = OsdType.NONE
        }
    }

    /**
     * A newer message replaces the current text and its timer, so each message is cleared 3
     * seconds after the latest call.
     */
    fun showNotification(text: String) {
        _notificationText.value = text
        notifJob?.cancel()
        notifJob = viewModelScope.launch {
            delay(3000)
            _notificationText.value = null
        }
    }
}
