package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewRootImpl
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.ui.PlayerView
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** The host's part, shared by the start command and the tests: starts MainActivity, runs its clock, plays input. */
object Host {
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    fun launch(): MainActivity {
        // Animations off, as for UI tests: endless ones would never let the main thread idle
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { launched += it }.get()
    }

    /** Ends the activities launched, so that none of their work is left queued when Robolectric resets. */
    fun close() {
        launched.forEach { it.pause().stop().destroy() }
        launched.clear()
        run(100)
    }

    /** Runs the main thread and its clock for [millis], in real time, so that network threads keep pace. */
    fun run(millis: Long) {
        repeat((millis / 20).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** Runs the main thread until [done] holds, for 15 s at the most. */
    fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) run(20)
        check(done()) { "timed out" }
    }

    fun key(activity: MainActivity, keyCode: Int) {
        // A remote's key takes the window out of touch mode, as the system's input pipeline does
        ViewRootImpl::class.java.getDeclaredMethod("ensureTouchMode", Boolean::class.java)
            .apply { isAccessible = true }.invoke(activity.window.decorView.viewRootImpl, false)
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            activity.dispatchKeyEvent(KeyEvent(action, keyCode))
            run(20)
        }
    }

    fun tap(activity: MainActivity, x: Float, y: Float) = drag(activity, x, y, x, y, 0)

    fun drag(activity: MainActivity, x1: Float, y1: Float, x2: Float, y2: Float, moves: Int = 8) {
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, y: Float) {
            val event = MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, x, y, 0)
            activity.window.decorView.dispatchTouchEvent(event)
            event.recycle()
            run(20)
        }
        send(MotionEvent.ACTION_DOWN, x1, y1)
        for (i in 1..moves) send(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / moves, y1 + (y2 - y1) * i / moves)
        send(MotionEvent.ACTION_UP, x2, y2)
    }

    /** The texts on screen, in the order of the semantics tree. */
    fun texts(activity: MainActivity) = textNodes(activity).map { it.first }

    /** Taps the middle of the first text on screen that reads [text]. */
    fun tapText(activity: MainActivity, text: String) {
        val bounds = textNodes(activity).first { it.first == text }.second.boundsInWindow
        tap(activity, bounds.center.x, bounds.center.y)
    }

    private fun textNodes(activity: MainActivity): List<Pair<String, SemanticsNode>> {
        val root = find(activity.window.decorView) { it is ViewRootForTest } as ViewRootForTest
        val texts = mutableListOf<Pair<String, SemanticsNode>>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text to node }
            node.children.forEach(::walk)
        }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        return texts
    }

    fun playerView(activity: MainActivity) = find(activity.window.decorView) { it is PlayerView } as PlayerView

    fun playingUrl(activity: MainActivity) = playerView(activity).player?.currentMediaItem?.localConfiguration?.uri.toString()

    fun screenshot(activity: MainActivity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }
}
