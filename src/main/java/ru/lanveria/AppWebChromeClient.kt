/*
 * Forwards the WebView's file-chooser and geolocation prompts to a WebChromeListener, which owns
 * the UI and permission flow. The chooser's Boolean is returned unchanged, so the listener decides
 * whether filePathCallback will be answered.
 */
package ru.lanveria

import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class AppWebChromeClient(private val listener: WebChromeListener) : WebChromeClient() {

    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {

        return listener.onShowFileChooser(webView, filePathCallback, fileChooserParams)
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {

        listener.onGeolocationPermissionsShowPrompt(origin, callback)
    }

}
