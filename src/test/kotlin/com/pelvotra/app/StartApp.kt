package com.pelvotra.app

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start (not a test: surefire does not pick it up): launches MainActivity in Robolectric
 * against the stubs/ backend, prints the texts of the first screen and saves a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = AppDriver()
        println("Backend (stubs/): ${app.server.baseUrl}")
        app.launch().waitFor("大厅").idle(2000)
        println("Screen texts:")
        app.texts().forEach { println("  $it") }
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("pelvotra.screenshot", "target/screenshot.png")).absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}
