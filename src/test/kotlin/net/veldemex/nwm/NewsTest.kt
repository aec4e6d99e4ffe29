/*
 * Drives the news screens end to end. openNews starts MainActivity as a user who agreed earlier,
 * clicks News in the drawer and waits for the list destination, while each test first starts its
 * own stub server to answer the app's news request. Read state lives in the preference
 * anonymous_news_list and is seeded before launch. The tests then compare the rows' unread marks,
 * the activity's unread count and read id list, and the drawer's unread badge.
 */
package net.veldemex.nwm

import android.view.View
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import net.veldemex.nwm.AppTestSupport.agreeBefore
import net.veldemex.nwm.AppTestSupport.prefs
import net.veldemex.nwm.AppTestSupport.readyDrawer
import net.veldemex.nwm.AppTestSupport.settle
import net.veldemex.nwm.AppTestSupport.shown
import net.veldemex.nwm.AppTestSupport.startServer
import net.veldemex.nwm.stubs.server.NwmServerStub
import net.veldemex.nwm.ui.DrawerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.nio.file.Files

/** The news list, its unread marks, reading an item and the no-news panel. */
@RunWith(RobolectricTestRunner::class)
class NewsTest {
    /**
     * lateinit because each test starts the server itself, and one of them replaces the news file
     * first; stop() needs it assigned.
     */
    private lateinit var server: NwmServerStub

    @After
    fun stop() = server.stop()

    /** Starts the app as a user who agreed before and opens News from the drawer. */
    private fun openNews(): MainActivity {
        agreeBefore()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.readyDrawer().findViewById<View>(R.id.drawer_news_button).performClick()
        assertTrue(settle { destination(activity) == R.id.newsListFragment })
        return activity
    }

    private fun destination(activity: MainActivity) =
        Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination?.id

    /**
     * The badge sits in the drawer's first header view, not in the activity layout.
     */
    private fun badge(activity: MainActivity) =
        activity.findViewById<DrawerView>(R.id.drawer_view).getHeaderView(0).findViewById<View>(R.id.drawer_unread_news)

    @Test
    fun listMarksUnreadAndReadingAnItemMarksItRead() {
        server = startServer()
        // News 1 was read before; news 2 is new.
        prefs().edit().putString("anonymous_news_list", "1").commit()
        val activity = openNews()
        val list = activity.findViewById<RecyclerView>(R.id.newslist_news_view)
        // Waits until both rows are laid out; childCount counts only laid-out rows, so an earlier
        // check would see fewer.
        assertTrue(settle { list.childCount == 2 })
        // Only news 2 is unread, so the count is 1 and the badge shows.
        assertEquals(1, activity.getUnreadNewsCount())
        assertEquals(View.VISIBLE, badge(activity).visibility)
        val rows = (0..1).map { list.getChildAt(it) }
        assertEquals("Welcome to NWM", rows[0].findViewById<TextView>(R.id.news_item_title).text.toString())
        // Row 0 is news 1, already in the read list, so its unread mark is INVISIBLE; row 1 is
        // news 2 and shows the mark.
        assertEquals(View.INVISIBLE, rows[0].findViewById<View>(R.id.news_item_unread).visibility)
        assertEquals(View.VISIBLE, rows[1].findViewById<View>(R.id.news_item_unread).visibility)

        // Opening the unread item must mark it read. The count drops to 0 both in the activity and
        // in the stored preference, where the -1 default proves the key was written, and news 2 is
        // added after news 1 in the read list.
        rows[1].performClick()
        assertTrue(settle { destination(activity) == R.id.newsFragment })
        assertEquals("Firmware 1.0.2 available", activity.findViewById<TextView>(R.id.news_title).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.news_text).text.startsWith("New firmware for the MBH001"))
        assertTrue(settle { badge(activity).visibility == View.INVISIBLE })
        assertEquals(0, activity.getUnreadNewsCount())
        assertEquals(0, prefs().getInt("MainActivity_UnreadNewsCount", -1))
        assertEquals(listOf(1, 2), activity.getReadNewsIdList())
    }

    /**
     * Reopening news 1, which is already read, must leave the count at the one remaining unread
     * item and keep the badge visible.
     */
    @Test
    fun readingAReadItemAgainKeepsTheCount() {
        server = startServer()
        prefs().edit().putString("anonymous_news_list", "1").commit()
        val activity = openNews()
        val list = activity.findViewById<RecyclerView>(R.id.newslist_news_view)
        assertTrue(settle { list.childCount == 2 })
        list.getChildAt(0).performClick()
        assertTrue(settle { destination(activity) == R.id.newsFragment })
        assertEquals(1, activity.getUnreadNewsCount())
        assertEquals(View.VISIBLE, badge(activity).visibility)
    }

    @Test
    fun noNewsShowsTheNoNewsPanel() {
        // The lambda writes an empty news_list into news/en.json under the path startServer passes
        // to it, so the list has nothing to show.
        server = startServer { Files.writeString(it.resolve("news/en.json"), """{"news_list":[]}""") }
        val activity = openNews()
        // With no items, the no-news panel shows and the recycler view does not.
        assertTrue(settle { activity.findViewById<View>(R.id.newslist_no_news_layout).shown() })
        assertFalse(activity.findViewById<View>(R.id.newslist_news_view).shown())
    }
}
