/*
 * Serves packaged app assets to a WebView. Requests whose path falls under /assets/ on the
 * loader's domain are answered from the app's assets, and all others get null so the WebView loads
 * them normally.
 */
package net.veldemex.nwm.ui

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat

class LocalWebViewClient(private val context: Context) : WebViewClientCompat() {
    private val loader = WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
        .build()

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // request!! throws if the WebView passes a null request.
        return loader.shouldInterceptRequest(request!!.url)
    }
}
