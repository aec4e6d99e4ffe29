/*
 * Shows one news item's title and HTML body. On first creation onCreate rebuilds the item from the
 * fragment arguments. After recreation it rebuilds the item from saved state, which
 * onSaveInstanceState writes, so the item survives changes such as rotation.
 */
package net.veldemex.nwm.ui

import android.os.Bundle
import android.text.Html
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.R
import net.veldemex.nwm.restapi.News

class NewsFragment : Fragment() {
    private var news: News? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState == null) {
            // requireArguments throws if no arguments were set, so the item has to arrive through
            // the navigation bundle.
            news = News.createFromBundle(requireArguments())
        } else {
            news = News.createFromBundle(savedInstanceState)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_news, container, false)

        view.findViewById<TextView>(R.id.news_title).text = news?.title ?: ""
        view.findViewById<TextView>(R.id.news_text).apply {
            // With no item, the title and the body both stay blank instead of failing.
            text = if (news == null) {
                ""
            } else {
                Html.fromHtml(news!!.text, Html.FROM_HTML_MODE_LEGACY)
            }
            movementMethod = ScrollingMovementMethod()
        }

        (context as MainActivity).enableSwipeDrawer(true)
        (context as MainActivity).enableRotation(true)

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only a non-null item is written, which is the state that onCreate reads back after
        // recreation.
        news?.saveToBundle(outState)
    }
}
