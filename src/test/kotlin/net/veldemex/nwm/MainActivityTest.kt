/*
 * Checks which top layout MainActivity shows at launch. Without the earlier agreement stored by
 * agreeBefore, the start layout appears and the drawer layout stays invisible; with it, the
 * reverse holds.
 */
package net.veldemex.nwm

import android.view.View
import net.veldemex.nwm.AppTestSupport.agreeBefore
import net.veldemex.nwm.AppTestSupport.settle
import net.veldemex.nwm.AppTestSupport.startServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A new test object is built for each method, so each test gets its own server, stopped in
     * stop().
     */
    private val server = startServer()

    @After
    fun stop() = server.stop()

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not shown.
     */
    private fun shown(activity: MainActivity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun firstRunShowsStart() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(settle { shown(activity, R.id.start_layout) })
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.drawer_layout).visibility)
    }

    @Test
    fun laterRunShowsHome() {
        agreeBefore()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(settle { shown(activity, R.id.drawer_layout) })
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.start_layout).visibility)
    }
}
