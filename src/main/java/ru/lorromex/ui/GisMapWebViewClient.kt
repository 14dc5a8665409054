/*
 * Once the page has loaded, runs two page hooks with the data it was given, and blocks every
 * navigation.
 */
package ru.lorromex.ui

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONArray

/** Применяет уже готовые данные к странице после загрузки и запрещает любые переходы. */
internal class GisMapWebViewClient(
    private val payload: String,
    private val lines: JSONArray,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) = true

    override fun onPageFinished(view: WebView?, url: String?) {
        // payload and lines are pasted into the script as raw text, so both must already be valid
        // JavaScript values; each hook runs only if the page defines it.
        view?.evaluateJavascript(
            "if(window.render)render($payload);if(window.paintRoute)paintRoute($lines)",
            null,
        )
    }
}
