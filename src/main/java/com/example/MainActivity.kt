/*
 * Plays live streams in a full-screen ExoPlayer view, with a Compose overlay drawn over it. Player
 * state and errors are sent to PlayerViewModel, and so are remote keys, taps, volume and
 * brightness changes. PlayerScreen collects the view model's flows to draw the channel drawer, the
 * spinner, the OSD readout, update progress, notifications and the welcome screen. The activity
 * owns the player, the view that shows it and the volume fraction, and the view model holds the
 * rest. onCreate records the first launch, runs the player setup task and only then sets the
 * content that composes the player view.
 */
package com.example

import android.media.AudioManager
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

import com.example.R
import com.example.ui.theme.NeonAccent
import com.example.ui.theme.PureWhite

class MainActivity : ComponentActivity() {

    val viewModel: PlayerViewModel by viewModels()

    /**
     * Null until initializePlayer runs and again after onDestroy; the shown calls all go through
     * ?., so a call made then does nothing.
     */
    private var player: ExoPlayer? = null
    /**
     * Assigned only in initializePlayer and read by the AndroidView factory, so initializePlayer
     * must have run before PlayerScreen first composes, or the read throws.
     */
    private lateinit var playerView: PlayerView
    /**
     * Holds the latest skip-after-error coroutine, so a new error can cancel one that is still
     * running.
     */
    private var skipJob: Job? = null

    // Volume as a fraction of the full range, so that small drag steps add up
    private var volumeLevel = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag is read before it is overwritten, so only a run that finds no stored value
        // passes true; every later run passes false.
        val prefs = getSharedPreferences("mollive", MODE_PRIVATE)
        viewModel.setFirstLaunch(prefs.getBoolean("first_launch", true))
        prefs.edit().putBoolean("first_launch", false).apply()
        InitializePlayerTask(this).run()
        setContent { PlayerScreen() }
    }

    override fun onDestroy() {
        // Release first, then clear the field, so that later player?. calls skip the freed
        // instance.
        player?.release()
        player = null
        super.onDestroy()
    }

    fun initializePlayer() {
        val exoPlayer = ExoPlayer.Builder(this).build()
        exoPlayer.addListener(object : Player.Listener {
            // Buffering and ready toggle the spinner, and the end of a stream asks the view model
            // for the next channel; idle is ignored.
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    Player.STATE_BUFFERING -> viewModel.setLoading(true)
                    Player.STATE_READY -> viewModel.setLoading(false)
                    Player.STATE_ENDED -> viewModel.playNextAutomatically()
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Errors can arrive in bursts; cancelling first keeps at most one skip coroutine
                // alive, and lifecycleScope cancels it when the activity is destroyed.
                skipJob?.cancel()
                skipJob = lifecycleScope.launch { SkipChannelOnError(this@MainActivity).run() }
            }
        })
        player = exoPlayer
        // With useController off, the view shows no playback controls, so all input goes through
        // the keys and gestures handled here.
        playerView = PlayerView(this).apply {
            useController = false
            player = exoPlayer
        }
    }

    fun playStream(url: String) {
        // setMediaItem replaces whatever was playing, so each call switches streams rather than
        // queueing one.
        player?.apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            play()
        }
    }

    /**
     * Changes media volume by a fraction of the full range (0.05 is five percent), keeping the
     * fraction in volumeLevel because the stream only takes whole steps.
     */
    fun adjustVolume(diffPercent: Float) {
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Start again from the stream's volume when something else changed it
        if ((volumeLevel * max).roundToInt() != current) volumeLevel = current.toFloat() / max
        // Example with 15 steps at step 7: the level resyncs to 7/15 ≈ 0.467, plus 0.02 gives
        // 0.487, which is 7.3 and still step 7, while the OSD shows 49; a second 0.02 reaches
        // 0.507, which is 7.6 and rounds to step 8.
        volumeLevel = (volumeLevel + diffPercent).coerceIn(0f, 1f)
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (volumeLevel * max).roundToInt(), 0)
        viewModel.showOSD(OsdType.VOLUME, (volumeLevel * 100).roundToInt())
    }

    /**
     * Changes this window's brightness only, leaving the system setting alone, and shows the new
     * value on the OSD.
     */
    fun adjustBrightness(diffPercent: Float) {
        val params = window.attributes
        // A negative brightness means the window follows the system setting
        val current = if (params.screenBrightness >= 0) params.screenBrightness
        else Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) / 255f
        // The 0.01 floor keeps the result positive, so the window never falls back to following
        // the system. Example: 0.502 minus 0.1 gives 0.402, and the OSD shows 40.
        params.screenBrightness = (current + diffPercent).coerceIn(0.01f, 1f)
        window.attributes = params
        viewModel.showOSD(OsdType.BRIGHTNESS, (params.screenBrightness * 100).roundToInt())
    }

    // Remote keys that no composable consumed
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Remote OK may arrive as either the D-pad centre key or Enter.
        val isOk = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
        // The same key means different things depending on whether the channel drawer is open.
        if (!viewModel.isDrawerVisible.value) {
            when {
                isOk || keyCode == KeyEvent.KEYCODE_MENU -> viewModel.setDrawerVisible(true)
                // With the drawer hidden, up goes to the next channel and down to the previous
                // one.
                keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP -> viewModel.nextChannel()
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN -> viewModel.previousChannel()
                else -> return super.onKeyDown(keyCode, event)
            }
        } else {
            when {
                keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU -> viewModel.setDrawerVisible(false)
                keyCode == KeyEvent.KEYCODE_DPAD_UP -> viewModel.moveSelectionUp()
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> viewModel.moveSelectionDown()
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> viewModel.previousCategory()
                keyCode == KeyEvent.KEYCODE_DPAD_RIGHT -> viewModel.nextCategory()
                // With the drawer open, OK plays the highlighted channel instead of reopening the
                // drawer.
                isOk -> viewModel.playSelectedChannel()
                else -> return super.onKeyDown(keyCode, event)
            }
        }
        // Reached only by keys handled above; keys that fall to super get the default handling, so
        // Back with the drawer hidden is not consumed here.
        return true
    }

    @Composable
    private fun PlayerScreen() {
        val channels = viewModel.channels.collectAsState()
        val filteredChannels = viewModel.filteredChannels.collectAsState()
        val categories = viewModel.categories.collectAsState()
        val selectedCategory = viewModel.selectedCategory.collectAsState()
        val playingChannelIndex = viewModel.playingChannelIndex.collectAsState()
        val focusedChannelIndex = viewModel.focusedChannelIndex.collectAsState()
        val isDrawerVisible = viewModel.isDrawerVisible.collectAsState()
        val isLoading by viewModel.isLoading.collectAsState()
        val osdType by viewModel.osdType.collectAsState()
        val osdValue by viewModel.osdValue.collectAsState()
        val notificationText by viewModel.notificationText.collectAsState()
        val isDownloading by viewModel.isDownloading.collectAsState()
        val downloadProgress by viewModel.downloadProgress.collectAsState()
        val resizeMode by viewModel.resizeMode.collectAsState()
        val showWelcomeScreen by viewModel.showWelcomeScreen.collectAsState()
        // These maps survive recomposition and give each category index or channel index the same
        // FocusRequester each time; getOrPut creates one on first use.
        val categoryFocusRequesters = remember { mutableMapOf<Int, FocusRequester>() }
        val channelFocusRequesters = remember { mutableMapOf<Int, FocusRequester>() }
        // FIT and UPDATE are highlighted when focused, unlike category chips, which are
        // highlighted when selected.
        val fitFocused = remember { mutableStateOf(false) }
        val updateFocused = remember { mutableStateOf(false) }
        val gridState = rememberLazyGridState()

        // The effect restarts, cancelling any run in progress, whenever the playing index or the
        // channel list changes.
        LaunchedEffect(playingChannelIndex.value, channels.value) {
            FirstChannelAutoPlay(this@MainActivity, channels, playingChannelIndex).run()
        }
        LaunchedEffect(focusedChannelIndex.value) {
            ScrollToFocusedChannel(gridState, filteredChannels, focusedChannelIndex)()
        }
        // Runs again each time the drawer opens or closes, so focus can be requested once its
        // items exist.
        LaunchedEffect(isDrawerVisible.value) {
            FocusRequestAfterDelay(channelFocusRequesters, isDrawerVisible, filteredChannels, focusedChannelIndex)()
        }

        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // The factory hands over the activity's one PlayerView, update reapplies the resize
            // mode on recomposition, and pointerInput keyed on Unit installs the gesture handler
            // once.
            AndroidView(
                factory = { playerView },
                update = { it.resizeMode = resizeMode },
                modifier = Modifier.fillMaxSize().pointerInput(Unit) { GestureHandler(this@MainActivity).run(this) }
            )
            // Drawer takes 60% of the width, with the category and button row above a four-column
            // channel grid.
            if (isDrawerVisible.value) {
                Column(
                    modifier = Modifier.fillMaxHeight().fillMaxWidth(0.6F)
                        .background(Color.Black.copy(alpha = 0.85F)).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        categories.value.forEachIndexed { index, category ->
                            Chip(
                                category, category == selectedCategory.value,
                                Modifier.focusRequester(categoryFocusRequesters.getOrPut(index) { FocusRequester() }),
                                CategoryKeyHandler(this@MainActivity, category, channelFocusRequesters, filteredChannels, focusedChannelIndex),
                                SelectCategoryAction(this@MainActivity, category)
                            )
                        }
                        Chip("FIT", fitFocused.value, Modifier.onFocusChanged(FocusTracker(fitFocused)),
                            ResizeKeyHandler(this@MainActivity)) { viewModel.cycleResizeMode() }
                        Chip("UPDATE", updateFocused.value, Modifier.onFocusChanged(FocusTracker(updateFocused)),
                            UpdateKeyHandler(this@MainActivity, this@MainActivity)) {
                            viewModel.startUpdateDownload(this@MainActivity, "https://updates.example/player.apk")
                        }
                    }
                    // One list read is shared by the count, key, content type and content below,
                    // so all of them see the same list within one composition.
                    val items = filteredChannels.value
                    val content = ChannelGridItemContent(
                        items, channelFocusRequesters, this@MainActivity, categories, selectedCategory,
                        categoryFocusRequesters, channels, playingChannelIndex, focusedChannelIndex
                    )
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(4),
                        state = gridState,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        items(
                            items.size,
                            key = ItemKey({ _, channel -> channel.id }, items),
                            contentType = ItemContentType(items)
                        ) { index -> content(this, index) }
                    }
                }
            }
            // Later children of the Box draw on top, so the spinner, OSD, download bar,
            // notification and welcome screen stack over the video in that order.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = NeonAccent)
            }
            if (osdType != OsdType.NONE) {
                Text(
                    text = "${osdType.name} $osdValue%",
                    modifier = Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.7F)).padding(16.dp),
                    color = PureWhite, fontSize = 28.sp, fontWeight = FontWeight.Bold
                )
            }
            if (isDownloading) {
                Column(modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp)) {
                    // Progress is a fraction, so 0.374 shows as 37%.
                    Text("Downloading update ${(downloadProgress * 100).roundToInt()}%", color = PureWhite)
                    LinearProgressIndicator(progress = { downloadProgress }, color = NeonAccent)
                }
            }
            notificationText?.let {
                Text(
                    text = it,
                    modifier = Modifier.align(Alignment.TopEnd).padding(24.dp).background(Color.Black.copy(alpha = 0.7F))
                        .padding(12.dp),
                    color = PureWhite, fontSize = 16.sp
                )
            }
            // Last child, so it covers the video and every overlay while shown.
            if (showWelcomeScreen) WelcomeScreen()
        }
    }

    // A category chip or a drawer button: the highlighted one is drawn in the accent colour. Keys go to
    // its key handler alone and a tap clicks it, so that OK acts once.
    @Composable
    private fun Chip(text: String, highlighted: Boolean, focus: Modifier,
        onKey: (androidx.compose.ui.input.key.KeyEvent) -> Boolean, onClick: () -> Unit) {
        // clip comes before background so the fill is rounded into a pill (50 percent corners),
        // and padding comes after background so the fill spans the text's padding.
        Text(
            text = text,
            modifier = focus.clip(RoundedCornerShape(50)).onKeyEvent(onKey).focusable()
                .pointerInput(onClick) { detectTapGestures { onClick() } }
                .background(if (highlighted) NeonAccent else Color.White.copy(alpha = 0.1F))
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = if (highlighted) Color.Black else PureWhite,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Pulsing logo splash over a near-opaque backdrop. One infinite transition drives scale, fade and
 * rotation. Scale and fade share a 1.5 s cycle and move together, while rotation's 2.5 s cycle
 * drifts against them.
 */
@Composable
fun WelcomeScreen() {
    val infiniteTransition = rememberInfiniteTransition(label = "welcome_logo")

    // Scale pulses between 0.85F and 1.15F
    val scale by infiniteTransition.animateFloat(
        initialValue = 0.85F,
        targetValue = 1.15F,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1500, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "logo_scale"
    )

    // Fade effect using transparency (0.7f to 1.0f)
    val alpha by infiniteTransition.animateFloat(
        initialValue = 0.7F,
        targetValue = 1.0F,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1500, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "logo_alpha"
    )

    // Subtle rotation back and forth between -8 and 8 degrees
    val rotation by infiniteTransition.animateFloat(
        initialValue = -8F,
        targetValue = 8F,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2500, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "logo_rotation"
    )

    // The test tag lets UI tests find the splash, and the 0.9 alpha backdrop lets a trace of the
    // video show through.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.9F))
            .testTag("welcome_screen"),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_launcher_foreground),
                contentDescription = "App Logo",
                modifier = Modifier
                    .size(240.dp)
                    .graphicsLayer {
                        scaleX = scale
                        scaleY = scale
                        // Inside graphicsLayer, the plain name alpha is the local animated value,
                        // so this. is needed to set the layer's own property.
                        this.alpha = alpha
                        rotationZ = rotation
                    }
            )

            Spacer(modifier = Modifier.height(24.dp))

            // The title shares the logo's fade but not its scale or rotation.
            Text(
                text = "MOL-LIVE",
                modifier = Modifier.graphicsLayer {
                    this.alpha = alpha
                },
                color = NeonAccent,
                fontSize = 36.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 5.sp
            )

            Spacer(modifier = Modifier.height(8.dp))

            Text(
                text = "Ultimate IPTV Streaming Engine",
                color = PureWhite.copy(alpha = 0.6F),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 1.5.sp
            )
        }
    }
}
