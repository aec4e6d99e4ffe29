/*
 * Displays the privacy policy text and version that the user agreed to, both taken from
 * MainActivity.getAgreedPrivacyPolicy. The first element of the returned pair is the version and
 * the second is the HTML text. Either element may be null.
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

class PrivacyPolicyFragment : Fragment() {
    private lateinit var mainActivity: MainActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainActivity = context as MainActivity
        val view = inflater.inflate(R.layout.fragment_privacy_policy, container, false)

        val privacyPolicy = mainActivity.getAgreedPrivacyPolicy()
        
        val privacyPolicyText = view.findViewById<TextView>(R.id.privacypolicy_text)
        // A null text falls back to a fixed string resource. Otherwise the HTML is rendered in
        // legacy mode.
        privacyPolicyText.text = if (privacyPolicy.second == null)
            mainActivity.resources.getString(R.string.privacypolicy_no_text)
        else
            Html.fromHtml(privacyPolicy.second, Html.FROM_HTML_MODE_LEGACY)
        // Lets the TextView itself scroll long policy text.
        privacyPolicyText.movementMethod = ScrollingMovementMethod()
        
        val privacyPolicyVersion = view.findViewById<TextView>(R.id.privacypolicy_version)
        // The version is formatted by versionToString with 3 as its second argument, then inserted
        // into a localized template. A null version leaves the label empty.
        privacyPolicyVersion.text = privacyPolicy.first?.let {
            val version = versionToString(it, 3)
            mainActivity.resources.getString(R.string.privacypolicy_version, version)
        } ?: ""

        mainActivity.enableSwipeDrawer(true)
        mainActivity.enableRotation(true)
        
        return view
    }
}
