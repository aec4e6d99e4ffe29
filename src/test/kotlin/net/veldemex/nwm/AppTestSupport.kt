package net.veldemex.nwm

import android.content.Context
import android.os.Looper
import android.view.View
import org.robolectric.RuntimeEnvironment
import net.veldemex.nwm.stubs.server.NwmServerStub
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files
import java.nio.file.Path

/** Shared steps of the app's Robolectric tests. */
object AppTestSupport {
    val serverData: Path = Path.of("stubs/server/data").toAbsolutePath()

    /** Starts the server stand-in on a copy of its data (edit the copy to vary answers) and points the app at it. */
    fun startServer(edit: (Path) -> Unit = {}): NwmServerStub {
        val copy = Files.createTempDirectory("nwm-server")
        serverData.toFile().copyRecursively(copy.toFile())
        edit(copy)
        val server = NwmServerStub.start(copy, 0)
        System.setProperty("nwm.api.url", server.url())
        return server
    }

    /** Runs the main looper until [condition] holds (background IO runs on its own threads). */
    fun settle(timeoutMs: Long = 10000, condition: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return condition()
    }

    fun prefs() = RuntimeEnvironment.getApplication()
        .getSharedPreferences(MainActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)

    /** Stores the agreement of the given versions, as a user who agreed before has it. */
    fun agreeBefore(version: String = "1.0.0.0") {
        prefs().edit()
            .putString("MainActivity_AgreedEulaVersion", version)
            .putString("MainActivity_AgreedPolicyVersion", version)
            .commit()
    }

    fun View.shown() = visibility == View.VISIBLE && isShown
}
