package net.veldemex.nwm

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import androidx.navigation.Navigation
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import net.veldemex.nwm.AppTestSupport.agreeBefore
import net.veldemex.nwm.AppTestSupport.prefs
import net.veldemex.nwm.AppTestSupport.readyDrawer
import net.veldemex.nwm.AppTestSupport.settle
import net.veldemex.nwm.AppTestSupport.startServer
import net.veldemex.nwm.ui.AppSettingsFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The app settings screen, its pages, intents and test mode, and the licences. */
@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    /**
     * Started as the instance is built, so the API URL property is set before any MainActivity
     * starts.
     */
    private val server = startServer()

    @After
    fun stop() = server.stop()

    /**
     * readyDrawer waits until the drawer is shown and its news button is wired, which happens
     * after the start's server calls; its returned header is unused here.
     */
    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.readyDrawer()
        return activity
    }

    /** Starts the app as a user who agreed to version 1.2.3 and opens App settings from the drawer. */
    private fun openSettings(): MainActivity {
        agreeBefore("1.2.3.0")
        // commit writes synchronously, so the activity built next reads these texts.
        prefs().edit()
            .putString("MainActivity_EulaText", "<p>Agreed EULA text</p>")
            .putString("MainActivity_PolicyText", "<p>Agreed policy text</p>")
            .commit()
        val activity = start()
        // readyDrawer is called again only to get the header holding the drawer buttons.
        activity.readyDrawer().findViewById<View>(R.id.drawer_app_settings_button).performClick()
        assertTrue(settle { destination(activity) == R.id.appSettingsFragment })
        return activity
    }

    private fun destination(activity: MainActivity) =
        Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination?.id

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun showsVersionPagesAndIntents() {
        val activity = openSettings()
        assertEquals("Version 1.0.0", activity.text(R.id.appsettings_version))

        activity.click(R.id.appsettings_eula_button)
        assertTrue(settle { destination(activity) == R.id.eulaFragment })
        assertEquals("Version 1.2.3", activity.text(R.id.eula_version))
        assertEquals("Agreed EULA text", activity.text(R.id.eula_text).trim())
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(settle { destination(activity) == R.id.appSettingsFragment })
        activity.click(R.id.appsettings_privacy_policy_button)
        assertTrue(settle { destination(activity) == R.id.privacyPolicyFragment })
        assertEquals("Version 1.2.3", activity.text(R.id.privacypolicy_version))
        assertEquals("Agreed policy text", activity.text(R.id.privacypolicy_text).trim())
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(settle { destination(activity) == R.id.appSettingsFragment })

        // Each button starts an activity, which the shadow records, so nextStartedActivity returns
        // its intent.
        activity.click(R.id.appsettings_permission_button)
        val permission = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, permission.action)
        assertEquals("package:net.veldemex.nwm", permission.dataString)
        activity.click(R.id.appsettings_update_button)
        val update = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, update.action)
        assertEquals(AppSettingsFragment.GOOGLE_PLAY_URL, update.dataString)
    }

    @Test
    fun tenTapsOnTheIconSetTestModeForTheNextStart() {
        val first = openSettings()
        repeat(10) { first.click(R.id.appsettings_icon) }
        assertEquals(first.getString(R.string.appsettings_testmode), ShadowToast.getTextOfLatestToast())
        assertEquals(21, prefs().getInt("MainActivity_TestMode", 0))

        // The next start runs once with a stand-in MBH001 shown as connected.
        val next = start()
        assertTrue(next.isTestModeEnabled())
        assertTrue(next.isMbh001Connected())
        // A default of -1 shows the key was written back as 0, not removed, once the test-mode
        // start ran.
        assertEquals(0, prefs().getInt("MainActivity_TestMode", -1))
        assertEquals(next.getString(R.string.drawer_connected), next.readyDrawer().findViewById<TextView>(R.id.drawer_mydevice_status).text.toString())
    }

    @Test
    fun licencesListTheEntriesAndShowThePickedText() {
        val activity = openSettings()
        activity.click(R.id.appsettings_license_button)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(OssLicensesMenuActivity::class.java.name, intent.component?.className)

        val licences = Robolectric.buildActivity(OssLicensesMenuActivity::class.java, intent).setup().get()
        // The content view's first child is the list of entries.
        val list = licences.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) as ListView }
        val names = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // The count comes from the licence data of the app's dependencies.
        assertEquals(31, names.size)
        val gson = names.indexOf("Gson")
        // Clicking an entry replaces the list with that licence's text and sets the title to its
        // name.
        list.performItemClick(null, gson, gson.toLong())
        assertEquals("Gson", licences.title.toString())
        // After the click, the content holds a ScrollView that wraps the licence TextView.
        val text = ((licences.findViewById<View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0) as ScrollView).getChildAt(0) as TextView
        assertTrue(text.text.startsWith("Copyright 2008 Google Inc."))
        assertTrue(text.text.endsWith("limitations under the License.\n"))
    }
}
