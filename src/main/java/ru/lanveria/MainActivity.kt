/*
 * Hosts the site in a WebView and acts as listener for both web clients. It loads the start page
 * with a null limit, so retries continue until the network appears. It keeps its own history of
 * successfully finished URLs for the back button. File-chooser and geolocation requests are parked
 * in fields until onActivityResult or onRequestPermissionsResult answers them.
 */
package ru.lanveria

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.SparseArray
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import ru.lanveria.databinding.ActivityMainBinding

class MainActivity :
    AppCompatActivity(),
    WebViewListener,
    WebChromeListener
{
    /**
     * Обработчик WebViewClient
     */
    private val webViewClient = AppWebViewClient(this)

    /**
     * Привязка разметки с WebView
     */
    private lateinit var binding: ActivityMainBinding

    // The pending file-chooser callback, set in onShowFileChooser and answered then cleared in
    // onActivityResult.
    private var mUploadMessage: ValueCallback<Array<Uri>>? = null

    // The origin and callback are held only while a location permission request is outstanding,
    // and are consumed in onRequestPermissionsResult.
    private var mGeoLocationRequestOrigin: String? = null
    private var mGeoLocationCallback: GeolocationPermissions.Callback? = null

    // Holds URLs of pages that loaded, newest last; the last entry is the current page.
    private var history = mutableListOf<String?>()

    companion object {

        // The request codes let onActivityResult and onRequestPermissionsResult pick out their own
        // results.
        private const val FILE_CHOOSER_REQUEST_CODE = 1

        private const val MY_PERMISSIONS_REQUEST_LOCATION = 934
    }

    /**
     * Старт
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        /* создание главного контейнера */
        binding = ActivityMainBinding.inflate(layoutInflater)

        /* Подключаем контейнер */
        setContentView(binding.root)

        /* устанавливаем настройки отображения веб-страниц */
        binding.webview.settings.javaScriptEnabled = true
        binding.webview.settings.useWideViewPort = true

        /* установка обработчика WebViewClient */
        binding.webview.webViewClient = webViewClient

        /* Настройки вспомогательного класса */
        binding.webview.webChromeClient = AppWebChromeClient(this)

        /* переходим по URL на стартовую страницу */
        webViewClient.openUrl(binding.webview, "https://${App.URL}", null)
    }

    /**
     * Страница загружается
     */
    override fun onPageStarted(url: String?) {

        /* показываем индикатор загрузки */
        binding.progress.visibility = View.VISIBLE
    }

    // Failures come from AppWebViewClient's retry timeout; history changes only on success, but
    // the progress bar is hidden either way.
    override fun onPageFinished(url: String?, success: Boolean) {

        /* если страница загружена */
        if (success) {

            // A trailing run equal to url is removed before appending, so a page finishing twice
            // is stored once. For example, [A, B] finishing B gives [A] and then [A, B], while
            // finishing C gives [A, B, C].
            history = history.dropLastWhile {

                it == url
            }.toMutableList()

            history.add(url)
        }

        /* прячем индикатор загрузки */
        binding.progress.visibility = View.GONE
    }

    /**
     * Открытие внешнего источника
     */
    override fun showExternalUrl(url: String?): Boolean {

        // Returns true only when some activity accepted the ACTION_VIEW intent. On
        // ActivityNotFoundException it returns false, and the caller loads the link in the
        // WebView.
        var result = false

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

        try {

            startActivity(intent)

            result = true
        }
        catch(e: ActivityNotFoundException) { }

        return result
    }

    /**
     * Обработчики загрузки файла
     */
    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {

        // A still-pending earlier callback is answered with null, meaning cancelled, before it is
        // replaced.
        if (mUploadMessage != null) {
            mUploadMessage!!.onReceiveValue(null)
            mUploadMessage = null
        }

        mUploadMessage = filePathCallback

        // On Lollipop and above, the intent comes from the page's chooser parameters. Below that,
        // a generic openable-content picker is used.
        val intent: Intent? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) fileChooserParams?.createIntent()
            else Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "file/*"
            }

        try {
            startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            // Returning false tells WebView this method will not answer filePathCallback, so the
            // field is cleared to match.
            mUploadMessage = null
            Toast.makeText(applicationContext, "Cannot Open File Chooser", Toast.LENGTH_LONG).show()
            return false
        }

        return true
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {

        // Callback из js-скрипта на основе запросов разрешений на местоположение из "WebView"
        mGeoLocationRequestOrigin = null
        // Clears any earlier saved prompt so that a permission result answers only this request.
        mGeoLocationCallback      = null

        // Если разрешение еще не получено, запросите его
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Должны ли мы показывать интерфейс запроса разрешения
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

                // When a rationale is due, the request and the saving of origin and callback
                // happen only after the user taps OK.
                AlertDialog.Builder(this)
                    .setMessage("Необходимо дать права на определение местоположения")
                    .setNeutralButton(android.R.string.ok, object: DialogInterface.OnClickListener {

                        override fun onClick(di: DialogInterface?, i: Int) {

                            mGeoLocationRequestOrigin = origin
                            mGeoLocationCallback = callback

                            ActivityCompat.requestPermissions(this@MainActivity,
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                MY_PERMISSIONS_REQUEST_LOCATION)
                        }
                    }).show()
            }

            else {

                mGeoLocationRequestOrigin = origin
                mGeoLocationCallback = callback

                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    MY_PERMISSIONS_REQUEST_LOCATION)
            }
        }
        else

            // Разрешение было получено. Разрешить определение местоположения в JavaScript
            callback?.invoke(origin, true, false)
     }

    // An empty grantResults (a cancelled request) is treated as a denial. The third argument false
    // means WebView does not remember the decision.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_LOCATION -> {
                // Если запрос отменен, массивы результатов будут пустыми
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Разрешение было предоставлено и обратный вызов разрешения на определение местоположения вызывается ниже
                    mGeoLocationCallback?.invoke(mGeoLocationRequestOrigin, true, false)
                }
                else {

                    // В противном случае запретите определение местоположения в JavaScript
                    mGeoLocationCallback?.invoke(mGeoLocationRequestOrigin, false, false);
                }
                return
            }
        }
    }


    // Steps back through the list instead of the WebView's own history. For example, from [A, B,
    // C] the list becomes [A, B] and B is reopened; when B finishes, onPageFinished drops and
    // re-adds it, giving [A, B] again. From [A] the list empties and the activity's default back
    // runs.
    override fun onBackPressed() {

        val outState = SparseArray<Parcelable>()
        binding.webview.saveHierarchyState(outState)

        history = history.dropLast(1).toMutableList()

        if (history.size > 0) {

            webViewClient.openUrl(binding.webview, history.last())
        }
        else

            super.onBackPressed()
    }

    // Other request codes, or a result with no pending callback, are ignored.
    override  fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {

        if (requestCode != FILE_CHOOSER_REQUEST_CODE || mUploadMessage == null)
            return

        // A cancelled result or a missing intent yields null, which tells WebView the selection
        // was cancelled; otherwise only the single intent.data Uri is passed.
        val result = if (intent == null || resultCode != RESULT_OK) null else intent.data

        if (result != null) {

            mUploadMessage!!.onReceiveValue(arrayOf(result))
        }
        else {

            mUploadMessage!!.onReceiveValue(null)
        }

        mUploadMessage = null
    }
}
