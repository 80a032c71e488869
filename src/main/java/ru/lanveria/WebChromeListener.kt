/*
 * Implemented by the activity that receives AppWebChromeClient's forwarded prompts.
 * onShowFileChooser returns true only when it will later answer filePathCallback itself.
 */
package ru.lanveria

import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Слушатель WebChromeClient
 */
interface WebChromeListener {

    fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean

    fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?)
}
