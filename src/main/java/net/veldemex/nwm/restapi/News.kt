/*
 * News is one server news item: a positive ID, a title and a text. It can be read from the JSON of
 * the news endpoint, singly or as a `news_list` array. It can also be stored in and restored from
 * an Android `Bundle`, and `saveToBundle` and `createFromBundle` share the same three keys.
 */
package net.veldemex.nwm.restapi

import android.os.Bundle

import net.veldemex.nwm.util.getRequiredString

import org.json.JSONArray
import org.json.JSONObject

data class News(
    val id: Int,
    val title: String,
    val text: String,
) {
    /**
     * Any construction with an ID of 0 or below throws `IllegalArgumentException`, whether it
     * comes from JSON or from code.
     */
    init {
        require(id >= 1) { "News ID is out of range." }
    }

    companion object {

        const val KEY_NEWS_ID = "NewsID"
        const val KEY_NEWS_TITLE = "NewsTitle"
        const val KEY_NEWS_TEXT = "NewsText"

        /**
         * Returns null instead of throwing when the bundle has no usable ID. A missing `NewsID`
         * reads as the default 0, so a bundle never filled by `saveToBundle` yields null.
         */
        fun createFromBundle(bundle: Bundle): News? {
            val id = bundle.getInt(KEY_NEWS_ID, 0)
            val title = bundle.getString(KEY_NEWS_TITLE, "")
            val text = bundle.getString(KEY_NEWS_TEXT, "")

            if (id <= 0) {
                return null
            }

            return News(id = id, title = title!!, text = text!!)
        }

        /**
         * A missing or non-integer `news_id` makes `getInt` throw `JSONException`, and an ID of 0
         * or below then fails the `init` check.
         */
        fun parse(jsonObject: JSONObject): News {
            return News(
                id = jsonObject.getInt("news_id"),
                title = getRequiredString(jsonObject, "news_title"),
                text = getRequiredString(jsonObject, "news_text"),
            )
        }
        /**
         * Items keep the array's order. A single bad item throws and fails the whole list, and an
         * empty array gives an empty list.
         */
        fun parseList(jsonObject: JSONObject): List<News> {
            val newsList = jsonObject.getJSONArray("news_list")
            val len = newsList.length()
            return (0 until len).map {
                parse(newsList.getJSONObject(it))
            }
        }

        /**
         * Builds the inverse of `parseList`: an object with one `news_list` array holding each
         * item's `toJSONObject`.
         */
        fun toListJSONObject(newsList: List<News>): JSONObject {
            return JSONObject().also {
                val list = JSONArray()
                newsList.forEach { news ->
                    list.put(news.toJSONObject())
                }
                it.put("news_list", list)
            }
        }
    }

    fun toJSONObject(): JSONObject {
        return JSONObject().also {
            it.put("news_id", id)
            it.put("news_title", title)
            it.put("news_text", text)
        }
    }

    fun saveToBundle(bundle: Bundle) {
        bundle.putInt(KEY_NEWS_ID,id)
        bundle.putString(KEY_NEWS_TITLE,title)
        bundle.putString(KEY_NEWS_TEXT, text)
    }
}
