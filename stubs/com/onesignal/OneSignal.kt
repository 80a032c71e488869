// Stand-in for OneSignal's push SDK, which needs Google Play services and OneSignal's servers: it
// delivers nothing and only keeps what App gives it, so a notification tap can be handed to the
// app's handler.
package com.onesignal

import android.content.Context

object OneSignal {

    enum class LOG_LEVEL { NONE, VERBOSE }

    interface OSNotificationOpenedHandler {

        fun notificationOpened(result: OSNotificationOpenedResult?)
    }

    var logLevel: LOG_LEVEL? = null
        private set

    var context: Context? = null
        private set

    var appId: String? = null
        private set

    var notificationOpenedHandler: OSNotificationOpenedHandler? = null
        private set

    /**
     * This ignores visualLogLevel, while the real SDK uses it to show log messages as on-screen
     * alerts.
     */
    fun setLogLevel(logLevel: LOG_LEVEL, visualLogLevel: LOG_LEVEL) {
        this.logLevel = logLevel
    }

    fun initWithContext(context: Context) {
        this.context = context
    }

    fun setAppId(appId: String) {
        this.appId = appId
    }

    fun setNotificationOpenedHandler(handler: OSNotificationOpenedHandler) {
        notificationOpenedHandler = handler
    }
}

/** What a tapped notification hands to the handler; App does not read it. */
class OSNotificationOpenedResult
