/*
 * Boots MainActivity under Robolectric against a local ApiServer, lets the main looper run for
 * half a second of simulated time, then prints the view tree's texts and draws the window into a
 * PNG. The ApiServer has to stay open for the whole run, because the activity reaches it while the
 * looper idles.
 */
package com.lorvotia.shangliu

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorvotia.shangliu.stubs.ApiServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host (Robolectric) with the stand-ins of stubs/, prints the texts on the
 * screen and writes target/screen.png. Not a test: run it with `mvn -B -q test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        // use closes the HTTPS server and the UDP sockets even when a later step throws, so the
        // next run can bind port 443 again.
        ApiServer("2468", listOf("device-token-1"), listOf(51820, 51821)).use {
            println("API server stand-in: access code 2468, device token device-token-1")
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            val root = activity.window.decorView
            printTexts(root)
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to target/screen.png")
        }
    }

    private fun printTexts(view: View) {
        // An empty text falls back to the hint, and a missing hint to an empty string, so each
        // TextView prints exactly one bracketed line in depth-first order.
        if (view is TextView) println("[${view.text.ifEmpty { view.hint ?: "" }}]")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
