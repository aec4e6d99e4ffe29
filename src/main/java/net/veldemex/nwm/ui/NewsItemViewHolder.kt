/*
 * Binds one row of the news list by showing a title and an unread marker. On a tap it hides the
 * marker, reports the id through newsRead, and then opens the article screen with the item packed
 * in a bundle.
 */
package net.veldemex.nwm.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.R
import net.veldemex.nwm.restapi.News

class NewsItemViewHolder(private val mainActivity: MainActivity, view: View, private val newsRead: (Int) -> Unit) : RecyclerView.ViewHolder(view) {
    private val newsTitle: TextView = view.findViewById(R.id.news_item_title)
    /**
     * INVISIBLE rather than GONE keeps the marker's space, so the row layout does not shift.
     */
    private val unreadMark = view.findViewById<View>(R.id.news_item_unread)
    private var news: News? = null

    init {
        view.setOnClickListener { onNewsTitleClicked() }
    }

    fun setUnread(unread: Boolean) {
        unreadMark.visibility = if (unread) View.VISIBLE else View.INVISIBLE
    }

    fun setNews(news: News) {
        this.news = news
        newsTitle.text = news.title
    }

    private fun onNewsTitleClicked() {
        // Copying to a local allows a smart cast, and a row tapped before setNews does nothing.
        val news = this.news
        if (news != null) {
            val arguments = Bundle()
            news.saveToBundle(arguments)
            newsRead(news.id)
            setUnread(false)
            mainActivity.navigate(R.id.action_newsListFragment_to_newsFragment, arguments)
        }
    }
}
