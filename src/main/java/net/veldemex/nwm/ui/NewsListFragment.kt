/*
 * Shows the news list and tracks which items the user has read. On a fresh start it pulls the read
 * ids from MainActivity and asks it to fetch news asynchronously. On recreation it restores both
 * from the saved Bundle instead. The private Status holder carries the list and read ids across
 * configuration changes as JSON strings. Any state change goes through updateView, which only
 * touches views after onCreateView has run, because onCreate and the fetch callback can both fire
 * before the views exist.
 */
package net.veldemex.nwm.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.R
import net.veldemex.nwm.restapi.News
import org.json.JSONArray
import org.json.JSONObject

class NewsListFragment : Fragment() {
    private lateinit var mainActivity: MainActivity
    private lateinit var newsListView: RecyclerView
    private lateinit var noNewsLayout: View

    /**
     * Set in onCreateView; onCreate and the fetch callback run updateView before this is true, and
     * without the flag they would touch uninitialized lateinit views.
     */
    private var viewCreated: Boolean = false
    private var status: Status = Status()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = context as MainActivity
        if (savedInstanceState == null) {
            status.newsList = listOf()
            status.readNewsIds = mainActivity.getReadNewsIdList().toMutableList()

            mainActivity.fetchNews { newsList ->
                status.newsList = newsList
                // The fetch callback may run off the main thread, so the view refresh is posted
                // through launchMain.
                mainActivity.launchMain {
                    updateView()
                }
            }
        } else {
            status.loadFromBundle(savedInstanceState)
            updateView()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_news_list, container, false)

        newsListView = view.findViewById(R.id.newslist_news_view)
        noNewsLayout = view.findViewById(R.id.newslist_no_news_layout)

        mainActivity.enableSwipeDrawer(true)
        mainActivity.enableRotation(true)

        viewCreated = true
        updateView()

        return view
    }

    private fun updateView() {
        if (!viewCreated)
            return

        // A new adapter is built on every refresh rather than the old one being updated. The
        // adapter reports taps back through onNewsRead.
        newsListView.adapter = NewsListAdapter(status.newsList, status.readNewsIds, this::onNewsRead)
        // An empty list hides the RecyclerView and shows the placeholder layout instead.
        val emptyView = newsListView.adapter!!.itemCount < 1
        newsListView.visibility = if (emptyView) View.INVISIBLE else View.VISIBLE
        noNewsLayout.visibility = if (emptyView) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Records the read id persistently through the activity, and also in the local list so a later
     * rebuild or saved state reflects it. The contains check keeps the local list free of
     * duplicates.
     */
    private fun onNewsRead(newsId: Int) {
        mainActivity.updateReadNewsId(newsId)

        if (!status.readNewsIds.contains(newsId))
            status.readNewsIds.add(newsId)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        status.saveToBundle(outState)
    }

    private class Status {
        var newsList: List<News> = listOf()
        var readNewsIds: MutableList<Int> = ArrayList()
        
        /**
         * Each key is restored independently. A missing key or unparsable JSON leaves that field
         * at its current value instead of clearing it.
         */
        fun loadFromBundle(bundle: Bundle?) {
            if (bundle == null)
                return
            
            val newsListJSON = bundle.getString(KEY_NEWS_LIST)
            if (newsListJSON != null) {
                val jsonObject = try { JSONObject(newsListJSON) } catch (_: Exception) { null }
                if (jsonObject != null)
                    newsList = try { News.parseList(jsonObject) } catch (_: Exception) { null } ?: newsList
            }

            val readNewsIdsJSON = bundle.getString(KEY_READ_NEWS_IDS)
            if (readNewsIdsJSON != null) {
                val jsonArray = try { JSONArray(readNewsIdsJSON) } catch (_: Exception) { null }
                readNewsIds = jsonArray?.let {
                    val newsIds: MutableList<Int> = ArrayList()
                    for (i in 0 until it.length())
                        newsIds.add(it.getInt(i))
                    newsIds
                } ?: readNewsIds
            }
        }
        
        fun saveToBundle(bundle: Bundle) {
            val newsListJSON = News.toListJSONObject(newsList).toString()
            bundle.putString(KEY_NEWS_LIST, newsListJSON)
            
            // Produces a JSON array literal that loadFromBundle reads back with JSONArray. For
            // example, ids 4 and 7 give "[4,7]", and an empty list gives "[]", which restores as
            // an empty list.
            val readNewsIdsJSON = readNewsIds.joinToString(",", "[", "]") { it.toString() }
            bundle.putString(KEY_READ_NEWS_IDS, readNewsIdsJSON)
        }
    }

    companion object {
        private const val KEY_NEWS_LIST = "news_list"
        private const val KEY_READ_NEWS_IDS = "read_news_ids"
    }
}
