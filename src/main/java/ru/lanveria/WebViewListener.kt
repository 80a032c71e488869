package ru.lanveria

/**
 * Слушатель WebViewClient
 */
interface WebViewListener {

    /**
     * Страница загружается
     */
    fun onPageStarted(url: String?)

    /**
     * Страница загружена
     */
    fun onPageFinished(url: String?, success: Boolean)

    /**
     * Открыть внешний источник
     */
    fun showExternalUrl(url: String?): Boolean
}
