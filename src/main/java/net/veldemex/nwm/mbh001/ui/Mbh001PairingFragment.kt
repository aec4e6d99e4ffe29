/*
 * Shows the pairing step: a WebView plays an animation page from the app's assets, the next button
 * moves on to the fitting screen, and tapping the note opens a help address from a string resource
 * in an outside viewer.
 */
package net.veldemex.nwm.mbh001.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.R
import net.veldemex.nwm.ui.LocalWebViewClient

class Mbh001PairingFragment : Fragment() {
    private lateinit var mainActivity: MainActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if the host activity is not a MainActivity.
        mainActivity = context as MainActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root =  inflater.inflate(R.layout.fragment_mbh001_pairing, container, false)

        root.findViewById<Button>(R.id.mbh001pairing_next_button).setOnClickListener {
            onNextButtonClicked()
        }

        root.findViewById<TextView>(R.id.mbh001pairing_note).setOnClickListener {
            onNoteClicked()
        }

        val webView: WebView = root.findViewById(R.id.mbh001pairing_animation)
        webView.webViewClient = LocalWebViewClient(mainActivity)
        // appassets.androidplatform.net is the host that androidx.webkit's WebViewAssetLoader uses
        // for local assets; resolving it depends on the client set above.
        webView.loadUrl("https://appassets.androidplatform.net/assets/mbh001_pairing.html")

        mainActivity.enableSwipeDrawer(true)
        mainActivity.enableRotation(true)
        return root
    }

    private fun onNextButtonClicked() {
        mainActivity.navigate(R.id.action_mbh001PairingFragment_to_mbh001FittingFragment)
    }

    private fun onNoteClicked() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(resources.getString(R.string.mbh001pairing_faq_url))
        // Throws ActivityNotFoundException if no installed app handles ACTION_VIEW for this URI.
        startActivity(intent)
    }
}
