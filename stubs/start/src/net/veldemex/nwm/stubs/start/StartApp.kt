// Host part of the start command (mvn -q test-compile exec:exec@start), not a test: Robolectric stands in
// for the device. It starts the server stand-in on loopback, puts the headset stand-in in reach, launches
// MainActivity with native graphics, lets it settle, prints the texts on the screen and saves a PNG.
package net.veldemex.nwm.stubs.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.stubs.headset.Mbh001Headset
import net.veldemex.nwm.stubs.server.NwmServerStub
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.file.Path
import kotlin.system.exitProcess

object StartApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val server = NwmServerStub.start(Path.of(args[0]), 0)
        System.setProperty("nwm.api.url", server.url())
        System.setProperty("nwm.screenshots", args[1])
        val result = JUnitCore.runClasses(AppWindow::class.java)
        result.failures.forEach { println(it.trace) }
        server.stop()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppWindow {
    @Test
    fun show() {
        Mbh001Headset("AA:BB:CC:DD:EE:01", "MBH001", "1.0.1").putInReach(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 3000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val root = activity.window.decorView
        println("Screen texts:")
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("nwm.screenshots"), "screen.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
