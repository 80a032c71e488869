/*
 * Sets up process-wide services when the application process starts. The connectivity singleton is
 * created first, then push notifications and AppMetrica analytics. Each SDK setup is wrapped so
 * that any Throwable is only printed and startup continues. The companion exposes the running
 * Application as a Context for classes without one, such as InternetState and the web client's
 * toast, and holds the site host.
 */
package ru.lanveria

import android.app.Application
import android.content.Intent
import com.onesignal.OSNotificationOpenedResult
import com.onesignal.OneSignal
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

class App : Application() {

    /**
     * Runs during construction, before onCreate, so App.instance already points at this object
     * when InternetState calls getSystemService through it.
     */
    init {
        instance = this
    }

    /**
     * The order matters: InternetState must exist before any page load polls isConnected.
     */
    override fun onCreate() {
        super.onCreate()

        /* проверка и регистрация системы контроля интернета */
        InternetState.getInstance()

        /* Подключаем рассылку уведомлений */
        oneSignalInit()

        /* Подключаем Яндекс.Метрику */
        yandexMetrikaInit()
    }

    private fun oneSignalInit() {

        try {

            // Enable verbose OneSignal logging.
            OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE)

            // OneSignal Initialization
            OneSignal.initWithContext(this)
            OneSignal.setAppId("ONESIGNAL_APP_ID")

            OneSignal.setNotificationOpenedHandler(object : OneSignal.OSNotificationOpenedHandler {
                override fun notificationOpened(result: OSNotificationOpenedResult?) {
                    // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called from the
                    // Application context, not from an Activity.
                    val intent = Intent(this@App, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    this@App.startActivity(intent)
                }
            })
        }
        catch (e: Throwable) {

            e.printStackTrace()
        }
    }

    private fun yandexMetrikaInit() {

        try {

            // Creating the library configuration.
            val config =

                YandexMetricaConfig.newConfigBuilder("YANDEX_METRICA_API_KEY")
                    .build()

            // Initializing the AppMetrica SDK.
            YandexMetrica.activate(applicationContext, config)

            // Automatic tracking of user activity.
            YandexMetrica.enableActivityAutoTracking(this)
        }
        catch (e: Throwable) {

            e.printStackTrace()
        }
    }

    companion object {

        var instance: App = App()
            private set

        const val URL = "webapp.example"
    }
}
