package net.veldemex.nwm

import android.Manifest
import android.app.Application
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.Looper
import android.view.View
import net.veldemex.nwm.stubs.headset.Mbh001Headset
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import net.veldemex.nwm.stubs.server.NwmServerStub
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

/** Shared steps of the app's Robolectric tests. */
object AppTestSupport {
    /**
     * Resolved from the working directory of the test run.
     */
    val serverData: Path = Path.of("stubs/server/data").toAbsolutePath()

    /** Starts the server stand-in on a copy of its data (edit the copy to vary answers) and points the app at it. */
    fun startServer(edit: (Path) -> Unit = {}): NwmServerStub {
        // A copy per call, so edits and deletions never reach the shared data.
        val copy = Files.createTempDirectory("nwm-server")
        serverData.toFile().copyRecursively(copy.toFile())
        edit(copy)
        // Port 0 lets the system pick a free port; url() gives the one taken.
        val server = NwmServerStub.start(copy, 0)
        // Set before an activity starts, so the app's requests reach this server.
        System.setProperty("nwm.api.url", server.url())
        return server
    }

    /** Runs the main looper until [condition] holds (background IO runs on its own threads). */
    fun settle(timeoutMs: Long = 10000, condition: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Robolectric's clock follows real time, so the app's delays (coroutines, handlers) end too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            runServices()
            if (condition()) return true
            // Lets the background threads move on between looper rounds.
            Thread.sleep(20)
        }
        // One last check, so a condition met at the deadline still counts.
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

    /**
     * Needs the view's own visibility and every ancestor shown.
     */
    fun View.shown() = visibility == View.VISIBLE && isShown

    /** Waits until the start shows HOME and has wired the drawer (after its server calls); gives the drawer's header. */
    fun MainActivity.readyDrawer(): View {
        val header = findViewById<net.veldemex.nwm.ui.DrawerView>(R.id.drawer_view).getHeaderView(0)
        // check throws if the header is not wired within 10 s. A click listener on the news button
        // shows the wiring is done.
        check(settle { findViewById<View>(R.id.drawer_layout).shown() && header.findViewById<View>(R.id.drawer_news_button).hasOnClickListeners() })
        return header
    }

    const val HEADSET_ADDRESS = "AA:BB:CC:DD:EE:01"

    /**
     * A user with a headset, before connecting: the agreement and the last device stored, Bluetooth
     * ready, the headset (bonded, with [firmware]) in reach and MainActivity started on Home. Start
     * the server stand-in first; call goAway() on the headset in @After.
     */
    fun startWithHeadset(firmware: String = "1.0.1"): Pair<MainActivity, Mbh001Headset> {
        grantBluetooth()
        agreeBefore()
        prefs().edit().putString("MainActivity_LastDeviceTypeID", "MBH001_BLACK")
            .putString("MainActivity_LastConnectedDevice", HEADSET_ADDRESS).commit()
        // Bonded and in reach before the start, so Home offers Connect.
        val headset = Mbh001Headset(HEADSET_ADDRESS, "MBH001", firmware).apply { setBonded(true); putInReach(RuntimeEnvironment.getApplication()) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val connect = activity.findViewById<View>(R.id.home_mbh001_connect_button)
        check(settle { connect.shown() && connect.isEnabled }) { "Home shows no Connect button" }
        return activity to headset
    }

    /** As startWithHeadset, then Home's Connect clicked and settled until connected. */
    fun connectHeadset(firmware: String = "1.0.1"): Pair<MainActivity, Mbh001Headset> {
        val (activity, headset) = startWithHeadset(firmware)
        activity.findViewById<View>(R.id.home_mbh001_connect_button).performClick()
        check(settle(20000) { activity.isMbh001Connected() }) { "the headset did not connect" }
        return activity to headset
    }

    /** Bluetooth as a user who uses it has it: the app's permissions granted and the adapter on. */
    fun grantBluetooth() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
        // Switched on after the permissions, as a user who uses Bluetooth has it.
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setState(BluetoothAdapter.STATE_ON)
    }

    private var servicesApp: Application? = null
    private val services = mutableMapOf<ComponentName, ServiceController<out Service>>()
    private val serviceCalls = mutableMapOf<ComponentName, Int>()

    /**
     * Plays the system's part for the app's services, which Robolectric only records (settle calls
     * it): a startService creates and starts the service, the bindService that follows it (the app's
     * connections always bind right after starting) hands over its binder, and stopService or
     * stopSelf destroys it, telling the connections still bound.
     */
    fun runServices() {
        val app = RuntimeEnvironment.getApplication()
        val shadow = shadowOf(app)
        // A different Application instance means a new test has begun.
        if (servicesApp !== app) {
            // A new test: the services a finished test left running end (the SDK is one for all).
            servicesApp = app
            services.values.forEach { it.destroy() }
            services.clear()
            serviceCalls.clear()
            // An unbind then tells no connection; only stopService below calls
            // onServiceDisconnected.
            shadow.setUnbindServiceCallsOnServiceDisconnected(false)
        }
        while (true) {
            // Stops are handled before starts, so a stop and a new start in one round give a fresh
            // service.
            stopService(shadow.nextStoppedService?.component ?: break)
        }
        // Services that called stopSelf are destroyed like stopped ones.
        services.filterValues { shadowOf(it.get()).isStoppedBySelf }.keys.forEach(::stopService)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            // Intents without a component are skipped.
            val name = intent.component ?: continue
            // Counts start and bind calls per service, never reset on stop. Calls 1 and 3 start
            // the service; calls 2 and 4 bind it.
            val call = serviceCalls.merge(name, 1, Int::plus)!!
            if (call % 2 == 1) {
                val controller = services.getOrPut(name) {
                    @Suppress("UNCHECKED_CAST")
                    Robolectric.buildService(Class.forName(name.className) as Class<Service>, intent).create()
                }
                // The start id is the call count: 1, 3, 5 and so on.
                controller.withIntent(intent).startCommand(0, call)
            } else {
                // A bind with no running service hands over nothing.
                val binder = services[name]?.get()?.onBind(intent) ?: continue
                // Only the most recent bound connection gets the binder.
                connections(name).lastOrNull()?.onServiceConnected(name, binder)
            }
        }
    }

    /** The running instance of one of the app's services, or null. */
    fun <T : Service> runningService(type: Class<T>): T? =
        services.values.map { it.get() }.firstOrNull(type::isInstance)?.let(type::cast)

    private fun stopService(name: ComponentName) {
        // An unknown service tells no connection.
        services.remove(name)?.destroy() ?: return
        connections(name).forEach { it.onServiceDisconnected(name) }
    }

    /** The bound connections of a service: Mbh001Connection for Mbh001Service, and so on. */
    private fun connections(name: ComponentName): List<ServiceConnection> {
        // For example, ...Mbh001Service gives "Mbh001", which matches Mbh001Connection. distinct()
        // drops connections bound more than once.
        val prefix = name.className.substringAfterLast('.').removeSuffix("Service")
        return shadowOf(RuntimeEnvironment.getApplication()).boundServiceConnections.distinct()
            .filter { it.javaClass.simpleName == prefix + "Connection" }
    }
}
