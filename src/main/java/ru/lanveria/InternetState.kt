/*
 * Keeps one process-wide flag saying whether a network is available, starting false. On API 24 and
 * above, a default-network callback sets it true on onAvailable and false on onLost. Below that,
 * the active network is read once at construction. Readers such as the web client poll isConnected
 * rather than subscribing.
 */
package ru.lanveria

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build

class InternetState {

    var isConnected: Boolean = false
        private set

    companion object {

        fun getInstance(): InternetState = Holder.INSTANCE
    }

    // Ленивое создание единственного экземпляра
    private object Holder {

        /**
         * Holder is initialised on first access, so the instance and its registration are created
         * on the first getInstance call.
         */
        var INSTANCE = InternetState()
    }

    init {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)

            this.registerNetworkCallback()

        else

            this.checkConnectionOld()
    }

    fun checkConnectionOld() {

        val connectivityManager = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        this.isConnected = connectivityManager.activeNetworkInfo?.isConnectedOrConnecting == true
    }

    fun registerNetworkCallback() {

        // If registration throws, the error is swallowed and isConnected stays false.
        try {

            (App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    isConnected = true
                }

                override fun onLost(network: Network) {
                    isConnected = false
                }
            })
        } catch (e: Throwable) {

        }
    }
}
