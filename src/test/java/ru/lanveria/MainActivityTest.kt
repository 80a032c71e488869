/*
 * Drives MainActivity under Robolectric by playing two parts. For the WebView, it calls the
 * installed WebViewClient and WebChromeClient directly. For the system, it switches the shadow
 * network, advances the looper clock and feeds in results. Checks read the last loaded URL, the
 * progress view, started intents, toasts and the collected answers. Time moves only through idle,
 * so delays are counted exactly.
 */
package ru.lanveria

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private val loaded get() = shadowOf(webView).lastLoadedUrl
    private val progressShows get() = activity.findViewById<View>(R.id.progress)!!.visibility == View.VISIBLE
    private val client get() = shadowOf(webView).webViewClient
    /**
     * Holds the values the page-side callbacks receive, in arrival order, so tests can check both
     * what each callback got and how often.
     */
    private val answers = mutableListOf<Any?>()

    @Before
    fun start() {

        // InternetState is process-wide: each test gets one registered with its own application.
        val holder = Class.forName("ru.lanveria.InternetState\$Holder")
        // Reflection calls setINSTANCE on Holder's static INSTANCE object with a new
        // InternetState. This runs before the activity is built, so the activity sees the
        // replacement.
        holder.getMethod("setINSTANCE", InternetState::class.java).invoke(holder.getField("INSTANCE").get(null), InternetState())

        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById(R.id.webview)!!
    }

    private fun online() {
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setDefaultNetworkActive(true)
        idle(1)
    }

    /**
     * Runs every posted task that falls due within the given seconds, and idle(0) runs only the
     * tasks already due.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Plays a user tap on a main-frame link, where true from shouldOverrideUrlLoading means the
     * activity took the URL over.
     */
    private fun tap(url: String, method: String = "GET") = client.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    private fun finish(vararg urls: String) = urls.forEach { client.onPageFinished(webView, it) }

    private fun chooseFile() = shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { answers.add(it?.toList()) }, object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    })

    private fun askLocation() = shadowOf(webView).webChromeClient.onGeolocationPermissionsShowPrompt("https://webapp.example", GeolocationPermissions.Callback { _, allow, _ -> answers.add(allow) })

    /**
     * Gives a permission answer under request code 934, and the result uses PackageManager codes,
     * with 0 granted and -1 denied.
     */
    private fun answerLocation(result: Int) = activity.onRequestPermissionsResult(934, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(result))

    @Test
    fun startPageWaitsForNetworkWithoutLimit() {

        assertTrue(webView.settings.javaScriptEnabled && webView.settings.useWideViewPort)

        // Offline, a full minute brings no load and no toast, because the start page waits without
        // a limit.
        idle(60)
        assertNull(loaded)
        assertEquals(0, ShadowToast.shownToastCount())

        online()
        assertEquals("https://webapp.example", loaded)
    }

    @Test
    fun indicatorFollowsPageAndReloadAddsNoHistoryCopy() {

        online()
        finish("https://webapp.example/a")
        assertFalse(progressShows)

        client.onPageStarted(webView, "https://webapp.example/b", null)
        assertTrue(progressShows)
        // Finishing b twice must add no second b to history, or else the back press below would
        // load b instead of a.
        finish("https://webapp.example/b", "https://webapp.example/b")
        assertFalse(progressShows)

        activity.onBackPressed()
        idle(1)
        assertEquals("https://webapp.example/a", loaded)
    }

    @Test
    fun linkIsLoadedAndNonGetIsLeftToWebView() {

        online()
        finish("https://webapp.example")
        assertTrue(tap("https://webapp.example/page"))
        assertTrue(progressShows)
        assertEquals("https://webapp.example/page", loaded)

        // A POST returns false, which leaves the request to the WebView, and nothing new is
        // loaded.
        assertFalse(tap("https://webapp.example/form", "POST"))
        assertEquals("https://webapp.example/page", loaded)
    }

    @Test
    fun otherHostOpensInAnotherAppElseInWebView() {

        online()
        assertTrue(tap("https://other.example/page"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://other.example/page", started.dataString)
        assertEquals("https://webapp.example", loaded)

        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that nothing resolves, so the same tap falls back to loading in the WebView.
        shadowOf(app).checkActivities(true)
        assertTrue(tap("https://other.example/page"))
        assertEquals("https://other.example/page", loaded)
    }

    @Test
    fun offlineLinkGivesUpAfterFifteenSeconds() {

        // Offline, a link waits: there is no toast through second 14, and at 15 the toast shows,
        // the indicator hides and nothing has loaded.
        tap("https://webapp.example/page")
        idle(14)
        assertEquals(0, ShadowToast.shownToastCount())

        idle(1)
        assertEquals("Проверьте соединение", ShadowToast.getTextOfLatestToast())
        assertFalse(progressShows)
        assertNull(loaded)
    }

    @Test
    fun newerLinkStopsOlderWaitEvenForSameUrl() {

        // Taps at seconds 0, 5 and 10 would time out at 15, 20 and 25. No toast by 24 and exactly
        // one at 25 means each tap cancels the older wait, even for the same URL.
        tap("https://webapp.example/a")
        idle(5)
        tap("https://webapp.example/b")
        idle(5)
        tap("https://webapp.example/b")
        idle(14)
        assertEquals(0, ShadowToast.shownToastCount())

        idle(1)
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun backReopensPreviousPageThenFinishes() {

        online()
        finish("https://webapp.example", "https://webapp.example/a")

        // With the start page and a in history, the first back press reloads the start page, and
        // the second, with no history left, finishes the activity.
        activity.onBackPressed()
        idle(1)
        assertEquals("https://webapp.example", loaded)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pickedFileGoesBackToPage() {

        // Returning true tells the WebView an answer will come, and the chooser's result reaches
        // the stored callback as a one-item list.
        assertTrue(chooseFile())
        val file = Uri.parse("content://files/1")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(file))

        assertEquals(listOf(listOf(file)), answers)
    }

    @Test
    fun newerFileRequestAndCancelSendNullAndNoChooserAppGivesFalse() {

        chooseFile()
        // A second request answers the pending first one with null, and cancelling the second does
        // the same.
        chooseFile()
        assertEquals(listOf(null), answers)

        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null, null), answers)

        // When no app resolves the chooser intent, onShowFileChooser returns false and shows a
        // toast.
        shadowOf(app).checkActivities(true)
        assertFalse(chooseFile())
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun locationIsAllowedAtOnceWhenHeld() {

        // When the permission is already granted, the callback gets true at once, with no request
        // made.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        askLocation()
        assertEquals(listOf(true), answers)
    }

    @Test
    fun locationIsAskedAndDenialGoesBack() {

        // When the permission is not granted, fine location is requested, and a denial reaches the
        // page as false.
        askLocation()
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions)

        answerLocation(-1)
        assertEquals(listOf(false), answers)
    }

    @Test
    fun rationaleDialogOkAsksLocation() {

        // A rationale flag makes the activity show a dialog first. Its neutral button leads to the
        // request, idle(0) runs what the click posted, and a grant reaches the page as true.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)

        askLocation()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle(0)
        assertEquals(934, shadowOf(activity).lastRequestedPermission.requestCode)

        answerLocation(0)
        assertEquals(listOf(true), answers)
    }
}
