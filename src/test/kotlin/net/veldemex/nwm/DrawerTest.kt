/*
 * Checks the navigation drawer header of MainActivity while a stub server runs. The setup stores
 * two remembered devices in shared preferences, one of them with a saved nickname, before the
 * activity is built, so the header must be filled from those preferences when it first appears.
 * Each test then reads the header returned by readyDrawer and uses the navigation controller's
 * current destination to see which screen a button opened.
 */
package net.veldemex.nwm

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.Navigation
import net.veldemex.nwm.AppTestSupport.agreeBefore
import net.veldemex.nwm.AppTestSupport.prefs
import net.veldemex.nwm.AppTestSupport.readyDrawer
import net.veldemex.nwm.AppTestSupport.settle
import net.veldemex.nwm.AppTestSupport.shown
import net.veldemex.nwm.AppTestSupport.startServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The drawer's device rows, connection status, buttons and unread-news badge. */
@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    /**
     * JUnit builds a new test object for each test method, so every test starts its own server
     * here, and stop() shuts it down.
     */
    private val server = startServer()
    private lateinit var activity: MainActivity
    private lateinit var header: View

    @Before
    fun openDrawer() {
        agreeBefore()
        // Both device keys hold comma-separated lists paired by position: the first type goes with
        // the first address. Only the second address has a nickname key, so row 1 must fall back
        // to the type's name while row 2 shows the nickname. commit() writes synchronously, so the
        // values are in place before the activity reads them.
        prefs().edit()
            .putString("MainActivity_LastDeviceTypeID", "MBH001_BLACK,MBH001_GRAY")
            .putString("MainActivity_LastConnectedDevice", "AA:BB:CC:DD:EE:01,AA:BB:CC:DD:EE:02")
            .putString("device_22_AA:BB:CC:DD:EE:02_device_nickname", "Office headset")
            .commit()
        // setup() takes the activity through create, start, resume and visible, so the drawer
        // header exists afterwards.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        header = activity.readyDrawer()
        // Passing false opens the drawer without animation, so it is open at once.
        activity.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
    }

    @After
    fun stop() = server.stop()

    /**
     * Gives the resource id the ImageView's drawable was loaded from, so it can be compared with
     * R.drawable ids.
     */
    private fun image(id: Int) = shadowOf(header.findViewById<ImageView>(id).drawable).createdFromResId

    private fun text(id: Int) = header.findViewById<TextView>(id).text.toString()

    /**
     * Null while no destination is set, and null then compares unequal to any screen id.
     */
    private fun destination() = Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination?.id

    @Test
    fun showsLastDevicesStatusAndUnreadBadge() {
        // Both news items of the server are unread.
        assertTrue(settle { header.findViewById<View>(R.id.drawer_unread_news).shown() })
        // The unread count is also kept in preferences, and 2 matches the two unread items.
        assertEquals(2, prefs().getInt("MainActivity_UnreadNewsCount", 0))
        // The first stored type, MBH001_BLACK, selects the dark grey picture; with no nickname
        // stored, the row shows the type's display name.
        assertEquals(R.drawable.mydevice_mbh001_darkgray, image(R.id.drawer_mydevice1_image))
        assertEquals(activity.getString(R.string.devicetypename_mbh001), text(R.id.drawer_mydevice1_name))
        assertEquals(R.drawable.mydevice_mbh001_lightgray, image(R.id.drawer_mydevice2_image))
        assertEquals("Office headset", text(R.id.drawer_mydevice2_name))
        // A slot past the list is folded to no height.
        assertEquals(0, header.findViewById<View>(R.id.drawer_device3_button).layoutParams.height)
        // With no headset connected, the status reads unconnected and only the disconnected icon
        // is shown.
        assertEquals(activity.getString(R.string.drawer_unconnected), text(R.id.drawer_mydevice_status))
        assertTrue(header.findViewById<View>(R.id.drawer_mydevice_disconnected).shown())
        assertFalse(header.findViewById<View>(R.id.drawer_mydevice_connected).shown())
    }

    @Test
    fun buttonsOpenTheirScreens() {
        // Each pair is a button and the destination it must reach; the loop clicks them in turn,
        // each starting from where the previous click left the app.
        for ((button, screen) in listOf(
            R.id.drawer_news_button to R.id.newsListFragment,
            R.id.drawer_app_settings_button to R.id.appSettingsFragment,
            R.id.drawer_new_pairing_button to R.id.deviceSelectionFragment,
        )) {
            header.findViewById<View>(button).performClick()
            assertTrue(settle { destination() == screen })
        }
        // The inquiry button does not navigate. It starts an ACTION_VIEW intent for the inquiry
        // URL string, and afterwards the controller must report Home, even though the loop left it
        // on device selection.
        header.findViewById<View>(R.id.drawer_inquiry_button).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(activity.getString(R.string.drawer_inquiry_url), intent.dataString)
        assertTrue(settle { destination() == R.id.homeFragment })
    }
}
