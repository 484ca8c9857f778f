package com.example

import android.view.KeyEvent
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's launcher (not part of the test run): starts MainActivity, then plays the steps
 * of -Dsteps in order and after each prints the texts on screen, and any activity it started, and writes
 * target/screen-N.png.
 * Steps: a KEYCODE name, `tap X Y`, `drag X1 Y1 X2 Y2`, `wait SECONDS`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class Start {
    @Test
    fun start() {
        val activity = Host.launch()
        Host.run(2500)
        show(activity, 0, "start")
        val words = System.getProperty("steps", "").split(" ").filter { it.isNotEmpty() }.iterator()
        var n = 0
        while (words.hasNext()) {
            val step = words.next()
            fun number() = words.next().toFloat()
            when (step) {
                "wait" -> Host.run((number() * 1000).toLong())
                "tap" -> Host.tap(activity, number(), number())
                "drag" -> Host.drag(activity, number(), number(), number(), number())
                else -> Host.key(activity, KeyEvent.keyCodeFromString(step))
            }
            show(activity, ++n, step)
        }
    }

    private fun show(activity: MainActivity, n: Int, step: String) {
        val file = File("target/screen-$n.png")
        Host.screenshot(activity, file)
        println("[$n] $step -> ${file.path}\n    " + Host.texts(activity).joinToString(" | "))
        shadowOf(activity).nextStartedActivity?.let { println("    started: $it") }
    }
}
