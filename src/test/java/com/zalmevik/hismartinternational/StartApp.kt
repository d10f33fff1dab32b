/*
 * Runs the app's start path outside a normal test run and reports the screen it settles on. main
 * hands StartScreen to JUnitCore, which starts SplashActivity under Robolectric and then follows
 * each activity the current one starts. It draws the last activity's decor view into
 * target/start-screen.png and prints the visible texts. main then prints any failure traces and
 * exits with the run's outcome.
 */
package com.zalmevik.hismartinternational

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalmevik.hismartinternational.activity.SplashActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The README's start command: starts the app as Android would (App, then the launcher activity)
 * in Robolectric, follows the screens it opens by itself, writes a picture of the screen that shows
 * to target/start-screen.png and prints its texts. Not a test: it asserts nothing.
 */
object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        // Set before JUnitCore runs, so the property is already in place when the Robolectric
        // runner starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        val result = JUnitCore().run(StartScreen::class.java)
        result.failures.forEach { println(it.trace) }
        // The exit status is 0 only when start() finished without throwing; otherwise it is 1,
        // after the traces above.
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class StartScreen {
    @Test
    fun start() {
        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // At most ten hops, so a chain of screens that keeps starting activities cannot loop
        // forever; the loop ends early once an activity starts nothing.
        for (hop in 0 until 10) {
            // Advancing the main looper by six seconds lets posted and delayed work run before the
            // test asks for a started activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            val next = shadowOf(activity).nextStartedActivity ?: break
            // The next activity is built from the started Intent itself, so it gets that Intent's
            // extras; component!! needs the Intent to be explicit.
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        }
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        // createBitmap rejects a zero width or height, so an unmeasured decor view still yields a
        // 1×1 picture instead of an exception.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${activity.javaClass.simpleName} (picture: ${file.absolutePath})")
        texts(root).forEach { println("  $it") }
    }

    /**
     * Walks depth-first in child order, so texts print top to bottom as the views nest; an
     * INVISIBLE or GONE view drops its whole subtree, and blank texts are skipped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
