/*
 * Starts the app without any checks, optionally with StandInServer running in process, then writes
 * a PNG of the first screen and prints its texts. The server's url is saved as the endpoint before
 * app.start, so the app sees it from its first launch, and the server is stopped only after the
 * texts are printed.
 */
package com.torvinix.presentation

import android.graphics.Bitmap
import android.graphics.Canvas
import com.torvinix.data.storage.prefs.setting.SettingConnectionPrefsProvider
import com.torvinix.server.StandInServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command, not a test (surefire leaves it out): starts the app as a tablet would, lets
 * the splash pass, saves the screen as a PNG (-Dscreen=path, target/screen.png by default) and
 * prints the texts on it.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @get:Rule
    val app = AppRule()

    @Test
    fun start() {
        // -Dserver[=PORT]: the object-store stand-in in-process (a free port by default), its address saved as the endpoint.
        val server = System.getProperty("server")?.let { StandInServer.start(it.toIntOrNull() ?: 0) }
        // instance loads the App itself, so the endpoint is written before the activity is built.
        server?.let { app.instance(SettingConnectionPrefsProvider::class.java).currentServerPath = it.url }
        server?.let { println("Object-store stand-in at ${it.url}") }
        app.start()
        // Six seconds on the computation clock, one more than the sign-in helpers allow for
        // launch.
        app.idle(6_000)
        val screen = app.activity.window.decorView
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
        // produce real pixels.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File(System.getProperty("screen", "target/screen.png"))
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to ${file.absolutePath}")
        app.texts().forEach(::println)
        server?.stop()
    }
}
