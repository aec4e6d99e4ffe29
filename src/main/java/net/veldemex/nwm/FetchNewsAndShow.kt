/*
 * Counts the fetched news items the user has not read, saves that count, and refreshes the drawer.
 */
package net.veldemex.nwm

import android.content.Context
import net.veldemex.nwm.restapi.News
import net.veldemex.nwm.restapi.getNews

internal fun MainActivity.fetchNewsAndShow(aLangCode: String, aCompleted: (List<News>?) -> Unit)
{
    val newsList = getNews(aLangCode, MainActivity.NEWS_TEST_MODE)
    if (newsList != null) {
        val readIDList = authenticator.getUserInfo().newsList
        // For example, news ids 1, 2 and 3 with read list [2] give an unread count of 2.
        this.status.unreadNewsCount = newsList.stream().map { newsItem ->
            readIDList.contains(newsItem.id)
        }.filter { !it }.count().toInt()
        val preferences = this.getSharedPreferences(MainActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        this.status.saveToPreferences(preferences)
        launchMain {
            this.drawerView.updateView()
        }
    }
    aCompleted(newsList)
}
