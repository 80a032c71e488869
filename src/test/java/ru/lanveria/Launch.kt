/*
 * Chains the launch as the device would by building MainActivity from the intent SplashActivity
 * started. It brings the network up only afterwards and lets a second of main-thread work run
 * before printing.
 */
package ru.lanveria

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app as Android would, under Robolectric: `mvn -q test -Dtest=Launch`. It prints what the
 * WebView loads and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test
    fun launch() {

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        // Passing the splash's started intent gives MainActivity the same action, extras and data
        // as a real launch.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()

        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setDefaultNetworkActive(true)
        // The network goes active after MainActivity exists, so the output shows what the waiting
        // start page does once it is connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        println("WebView loaded: " + shadowOf(main.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        println("Loading indicator shows: " + (main.findViewById<View>(R.id.progress)!!.visibility == View.VISIBLE))
    }
}
