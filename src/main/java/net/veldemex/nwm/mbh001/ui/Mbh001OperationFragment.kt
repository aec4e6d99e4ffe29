/*
 * Shows one of three item panels (playing, calling, standby) according to a three-tab bar, and
 * remembers the chosen tab in the activity's shared preferences. onCreate captures the hosting
 * MainActivity. onCreateView inflates the views, registers the fragment as tab listener, restores
 * the saved position and selects it, which fires the listener. Selection and reselection both
 * toggle panel visibility and store the position. onDisconnected sends the user back to the home
 * screen.
 */
package net.veldemex.nwm.mbh001.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.R
import net.veldemex.nwm.util.showView

class Mbh001OperationFragment : Fragment(), TabLayout.OnTabSelectedListener {
    companion object {
        const val CTAG = "Mbh001OperationFragment"
        const val KEY_TAB_POSITION = "${CTAG}_TabPosition"
    }

    private lateinit var mainActivity: MainActivity
    private lateinit var preferences: SharedPreferences

    private lateinit var tabLayout: TabLayout
    private lateinit var playingLayout: View
    private lateinit var callingLayout: View
    private lateinit var standbyLayout: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        mainActivity = context as MainActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        preferences = mainActivity.getSharedPreferences(MainActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)

        val root =  inflater.inflate(R.layout.fragment_mbh001_operation, container, false)
        tabLayout = root.findViewById(R.id.mbh001operation_tablayout)
        playingLayout = root.findViewById(R.id.mbh001operation_playing_items)
        callingLayout = root.findViewById(R.id.mbh001operation_calling_items)
        standbyLayout = root.findViewById(R.id.mbh001operation_standby_items)

        // The listener is registered before selectTab below, so the restored selection reaches
        // updateView and the initial panel is shown.
        tabLayout.addOnTabSelectedListener(this)

        var selected = tabLayout.selectedTabPosition
        // If the key holds a value that is not an Int, getInt throws; the catch keeps the tab
        // bar's current position as the fallback.
        try {
            selected = preferences.getInt(KEY_TAB_POSITION, selected)
        } catch (_: Exception) {
        }

        // Clamps to the three tabs: a stored 5 becomes 2, and -1 (selectedTabPosition when no tab
        // is selected) becomes 0.
        val allowed = when {
            selected < 0 -> 0
            selected > 2 -> 2
            else -> selected
        }

        // If the restored tab is already selected, TabLayout reports a reselect instead of a
        // select, which is why onTabReselected repeats the same work.
        tabLayout.selectTab(tabLayout.getTabAt(allowed))
        mainActivity.launchMain {
            tabLayout.getTabAt(0)?.icon = null
            tabLayout.getTabAt(1)?.icon = null
            tabLayout.getTabAt(2)?.icon = null
        }

        mainActivity.enableSwipeDrawer(true)
        mainActivity.enableRotation(true)

        return root;
    }

    fun onDisconnected() {
        val mainActivity = requireActivity() as MainActivity
        mainActivity.navigate(R.id.action_global_homeFragment)
    }

    private fun updateView(position: Int) {
        // Skips updates once the fragment is detached and has no context.
        if (context == null) {
            return
        }

        // Each panel is visible only for its own position; any position outside 0..2 hides all
        // three.
        playingLayout.visibility = if (position == 0) View.VISIBLE else View.INVISIBLE
        showView(playingLayout, position == 0)

        callingLayout.visibility = if (position == 1) View.VISIBLE else View.INVISIBLE
        showView(callingLayout, position == 1)

        standbyLayout.visibility = if (position == 2) View.VISIBLE else View.INVISIBLE
        showView(standbyLayout, position == 2)
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        if (tab != null) {
            updateView(tab.position)
            val editor = preferences.edit()
            editor.putInt(KEY_TAB_POSITION, tab.position)
            // commit writes synchronously and blocks this thread until the value is stored.
            editor.commit()
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        // Do nothing
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
        if (tab != null) {
            updateView(tab.position)
            val editor = preferences.edit()
            editor.putInt(KEY_TAB_POSITION, tab.position)
            editor.commit()
        }
    }
}
