package ru.lanveria

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

/**
 * Обработчик WebViewClient
 */
class AppWebViewClient(private val listener: WebViewListener) : WebViewClient() {

    // URL, который загружается в данный момент
    private var openingUrl: String? = null

    // Очередь повторных попыток tryOpenUrl
    private val handler = Handler(Looper.getMainLooper())

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {

        super.onPageStarted(view, url, favicon)

        listener.onPageStarted(url)
    }

    /**
     * Страница загружена
     */
    override fun onPageFinished(view: WebView?, url: String?) {

        super.onPageFinished(view, url)

        // Reported as success whenever WebView finishes a page, which lets the activity record the
        // URL in its history.
        listener.onPageFinished(url,true)
    }

    /**
     * Обработка url
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

        val sUrl: String? = request?.url?.toString()

        // A link away from App.URL (another site, tel:, mailto:) opens in another app; when no app
        // handles it, it goes on below like any other link.
        if (request?.url?.host != App.URL && listener.showExternalUrl(sUrl))

            return true

        // Only GET navigations are taken over and reloaded through openUrl; returning false lets
        // WebView load other methods itself.
        if (request?.method == "GET") {

            // Shows the loader at once, before any wait for the network.
            listener.onPageStarted(sUrl)

            openUrl(view, sUrl)

            return true
        }

        return false
    }

    /**
     * Запуск ссылки в WebView (если интернет отсутствует, база и последующие запросы будут обрабатываться по мере появления интернета еще limit милисекунд)
     */
    @Suppress("SameParameterValue")
    fun openUrl(view: WebView?, url: String?, limit: Long? = 15_000L) {

        // Dropping the pending retries stops any earlier retry loop, the same URL's included.
        handler.removeCallbacksAndMessages(null)

        openingUrl = url

        tryOpenUrl(view, url, 0L, limit)
    }

    /**
     * Циклическая попытка загрузки ссылки (для тех случаев, когда появляет intent до момента появления интернета)
     */
    private fun tryOpenUrl(view: WebView?, url: String?, waitedMs: Long = 0L, limit: Long? = 15_000L) {

        if (url != openingUrl)

            return

        // A null limit means retry without end; with 15_000 and 1000 ms steps, the toast appears
        // after 15 one-second waits.
        if (limit != null && waitedMs >= limit) {

            Toast.makeText(App.instance, "Проверьте соединение", Toast.LENGTH_SHORT).show()

            listener.onPageFinished(openingUrl,false)

            return
        }

        if (!InternetState.getInstance().isConnected) {

            handler.postDelayed(object: Runnable {

                override fun run() {

                    tryOpenUrl(view, url, waitedMs + 1000L, limit)
                }
            }, 1000L)
        }
        else

            if (url == openingUrl)

                view?.loadUrl(openingUrl!!)
    }
}
