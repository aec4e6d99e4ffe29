/*
 * Feeds a fixed news list to a RecyclerView, one row per item. A row is marked unread when its id
 * is not in readNewsIds. Taps reported by a row are logged and passed on to newsReadCallback. The
 * adapter only reads readNewsIds and never adds to it.
 */
package net.veldemex.nwm.ui

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.R
import net.veldemex.nwm.restapi.News

class NewsListAdapter(private val newsList: List<News>,
                      private val readNewsIds: MutableList<Int>,
                      private val newsReadCallback: (Int) -> Unit)
    : RecyclerView.Adapter<NewsItemViewHolder>() {

    override fun getItemViewType(position: Int): Int {
        // Every position uses the same single row type.
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.news_item, parent, false)
        // This is an unchecked cast, and the rows need the activity in order to navigate.
        val mainActivity = parent.context as MainActivity
        return NewsItemViewHolder(mainActivity, view) { onNewsRead(it) }
    }

    override fun onBindViewHolder(holder: NewsItemViewHolder, position: Int) {
        holder.setNews(newsList[position])
        // For example, readNewsIds [3, 5] and an item id of 4 give unread true.
        holder.setUnread(!readNewsIds.contains(newsList[position].id))
    }

    override fun getItemCount() = newsList.size

    private fun onNewsRead(newsId: Int) {
        // Logged under the tag nwm, prefixed with the class name.
        Log.i("nwm", "$CTAG.onNewsRead: $newsId")
        newsReadCallback(newsId)
    }

    companion object {
        const val CTAG = "NewsListAdapter"
    }
}
