/*
 * Displays the end-user agreement that the activity reports as agreed, with its HTML body in a
 * scrolling text view and its version number in a label below it. The activity is taken from the
 * context each time the view is built, and swipe drawer and rotation are enabled at that point.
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
import net.veldemex.nwm.util.versionToString

class EulaFragment : Fragment() {
    private lateinit var mainActivity: MainActivity

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // This is an unchecked cast, so it throws ClassCastException if the host is not a
        // MainActivity.
        mainActivity = context as MainActivity

        val view = inflater.inflate(R.layout.fragment_eula, container, false)
        // Pair whose first element is the version and whose second is the HTML text, and either
        // element may be null.
        val eula = mainActivity.getAgreedEula()

        view.findViewById<TextView>(R.id.eula_text).apply {
            // A missing text falls back to a placeholder string, while a missing version leaves
            // the label empty.
            text = if (eula.second == null) {
                mainActivity.resources.getString(R.string.eula_no_text)
            } else {
                Html.fromHtml(eula.second, Html.FROM_HTML_MODE_LEGACY)
            }
            // Lets the TextView scroll its long content by itself, without a surrounding
            // ScrollView.
            movementMethod = ScrollingMovementMethod()
        }

        view.findViewById<TextView>(R.id.eula_version).apply {
            text = if (eula.first == null) {
                ""
            } else {
                mainActivity.resources.getString(R.string.eula_version, versionToString(eula.first!!, 3))
            }
        }

        mainActivity.enableSwipeDrawer(true)
        mainActivity.enableRotation(true)
        return view
    }
}
