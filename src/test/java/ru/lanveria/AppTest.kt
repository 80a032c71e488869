/*
 * Checks App-level wiring under Robolectric, which creates App before each test: the push SDK
 * setup, InternetState, SplashActivity's hand-off and the notification-tap handler.
 */
package ru.lanveria

import android.content.Context
import android.net.ConnectivityManager
import com.onesignal.OSNotificationOpenedResult
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {

    /**
     * This is read again on each use, and the cast needs the manifest to name App as the
     * application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Test
    fun startSetsUpPushAndGoesOnPastAnalytics() {

        // Startup must register App as App.instance and pass the push SDK itself, an app ID and
        // VERBOSE logging.
        assertSame(app, App.instance)
        assertSame(app, OneSignal.context)
        assertEquals("ONESIGNAL_APP_ID", OneSignal.appId)
        assertEquals(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.logLevel)
    }

    @Test
    fun connectionFollowsDefaultNetwork() {

        val state = InternetState()
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)

        // A fresh InternetState follows network changes made after it was built, in both
        // directions.
        connectivity.setDefaultNetworkActive(true)
        assertTrue(state.isConnected)

        connectivity.setDefaultNetworkActive(false)
        assertFalse(state.isConnected)
    }

    @Test
    fun splashStartsMainActivityAndFinishes() {

        // setup() runs create, start and resume, and by then the splash has started MainActivity
        // and is finishing.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun pushTapOpensMainActivity() {

        // This calls the handler App registered, and the start goes through the application, so
        // the application's shadow records it.
        OneSignal.notificationOpenedHandler!!.notificationOpened(OSNotificationOpenedResult())

        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
