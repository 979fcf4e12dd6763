/*
 * Watches the device's default network and its Wi-Fi or cellular signal, and tells a
 * LivestreamCallback how well a livestream could run. startMonitoring registers a default-network
 * callback, a Wi-Fi broadcast receiver and a signal-strength listener (TelephonyCallback on API 31
 * and up, PhoneStateListener below), then reads the present state once; stopMonitoring unregisters
 * them. Network events refresh the transport type through updateNetworkType, and signal events
 * refresh the shared currentSignalStrength. Most paths then call checkStreamingQuality, which
 * rates that value on the current type's scale and reports it. The public getters rate the same
 * stored state on demand.
 */
package io.welrilix.djicontroller.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log

class LivestreamSignalMonitor(
    private val context: Context,
    private val callback: LivestreamCallback
) {
    companion object {
        private const val TAG = "LivestreamMonitor"
        /**
         * Lowest Wi-Fi RSSI in dBm still rated POOR; anything weaker is UNUSABLE.
         */
        private const val WIFI_MIN_RSSI = -75
        /**
         * Lowest cellular level on the 0 to 4 scale still rated POOR, so levels 0 and 1 are
         * UNUSABLE.
         */
        private const val CELLULAR_MIN_LEVEL = 2
    }

    interface LivestreamCallback {
        /**
         * Fired on every quality check, not only when the rating changes, so repeated identical
         * values are normal.
         */
        fun onStreamQualityChanged(quality: StreamQuality, networkType: NetworkType)
        fun onNetworkLost()
        /**
         * Called only when onAvailable arrives while the monitor considers itself disconnected.
         */
        fun onNetworkRestored(networkType: NetworkType)
    }

    /**
     * NONE also covers a network that has neither Wi-Fi nor cellular transport.
     */
    enum class NetworkType {
        WIFI, CELLULAR, NONE
    }

    /**
     * Ordered best to worst; isReadyForStreaming accepts every value except UNUSABLE.
     */
    enum class StreamQuality {
        EXCELLENT, GOOD, POOR, UNUSABLE
    }

    private val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    /**
     * The registered objects are kept so stopMonitoring can unregister the same instances; they
     * stay null until startMonitoring runs.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var wifiReceiver: BroadcastReceiver? = null
    private var telephonyCallback: TelephonyCallback? = null // Used on API 31+

    private var currentNetworkType: NetworkType = NetworkType.NONE
    /**
     * While false, checkStreamingQuality reports UNUSABLE with NONE, whatever the stored type and
     * signal are.
     */
    @Volatile
    private var isNetworkConnected = false
    /**
     * Holds dBm for Wi-Fi but a 0 to 4 level for cellular, so it only has meaning together with
     * currentNetworkType. The start value -999 rates UNUSABLE on both scales, being below -75 and
     * below 2.
     */
    private var currentSignalStrength = -999

    // Legacy cellular listener for API < 31
    private var cellularListener: PhoneStateListener? = null

    /**
     * Listeners are registered before the one-off read, so a change after the read is still
     * delivered, and the read gives a first quality report even if no event follows.
     */
    fun startMonitoring() {
        Log.d(TAG, "Starting livestream monitoring")

        registerNetworkCallback()
        registerWifiReceiver()
        registerCellularListener()
        checkCurrentState()
    }

    /**
     * The API check matches the one in registerCellularListener, so the object removed is the same
     * kind that was registered.
     */
    fun stopMonitoring() {
        Log.d(TAG, "Stopping livestream monitoring")

        networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        wifiReceiver?.let { context.unregisterReceiver(it) }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            telephonyCallback?.let {
                telephonyManager.unregisterTelephonyCallback(it)
            }
        } else {
            cellularListener?.let {
                telephonyManager.listen(it, PhoneStateListener.LISTEN_NONE)
            }
        }
    }

    private fun registerNetworkCallback() {
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "Network available")
                // Read before the flag is set, so onNetworkRestored fires only on a change from
                // disconnected to connected, not when the default network switches while
                // connected.
                val wasDisconnected = !isNetworkConnected
                isNetworkConnected = true
                // The type is taken from connectivityManager.activeNetwork rather than from the
                // network argument.
                updateNetworkType()

                if (wasDisconnected) {
                    Log.d(TAG, "Network restored: $currentNetworkType")
                    callback.onNetworkRestored(currentNetworkType)
                }

                checkStreamingQuality()
            }

            override fun onLost(network: Network) {
                Log.d(TAG, "Network lost")
                // The flag and type are cleared before the callbacks run, so a listener calling
                // getCurrentQuality or getCurrentNetworkType sees UNUSABLE and NONE. The stored
                // signal is left as it is, but it is not rated while the type is NONE.
                isNetworkConnected = false
                currentNetworkType = NetworkType.NONE
                callback.onNetworkLost()
                callback.onStreamQualityChanged(StreamQuality.UNUSABLE, NetworkType.NONE)
            }

            // Re-derives the type on each capability change of the default network, which also
            // re-reads the signal when the transport changed.
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                updateNetworkType()
                checkStreamingQuality()
            }
        }

        // Follows the system default network only. Losing a non-default network does not reach
        // onLost. Runs on the main thread, as the receiver and signal callbacks do, so type and
        // signal are never updated at once.
        connectivityManager.registerDefaultNetworkCallback(networkCallback!!, Handler(Looper.getMainLooper()))
    }

    private fun registerWifiReceiver() {
        wifiReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    WifiManager.RSSI_CHANGED_ACTION -> {
                        // Without this guard, a Wi-Fi RSSI such as -40 would overwrite a cellular
                        // level of 3 and be rated as level -40, which is UNUSABLE.
                        if (currentNetworkType == NetworkType.WIFI) {
                            updateWifiSignal()
                            checkStreamingQuality()
                        }
                    }
                    WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                        // A change of transport here triggers a fresh signal read inside
                        // updateNetworkType before the rating.
                        updateNetworkType()
                        checkStreamingQuality()
                    }
                }
            }
        }

        val filter = IntentFilter().apply {
            addAction(WifiManager.RSSI_CHANGED_ACTION)
            addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        }
        context.registerReceiver(wifiReceiver, filter)
    }

    private fun registerCellularListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            telephonyCallback = object : TelephonyCallback(), TelephonyCallback.SignalStrengthsListener {
                override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {
                    // Same guard as for Wi-Fi RSSI: only a cellular connection writes the cellular
                    // level into the shared field.
                    if (currentNetworkType == NetworkType.CELLULAR) {
                        updateCellularSignal(signalStrength)
                        checkStreamingQuality()
                    }
                }
            }
            // Callbacks are delivered through the main-thread executor.
            telephonyManager.registerTelephonyCallback(context.mainExecutor, telephonyCallback!!)
        } else {
            cellularListener = object : PhoneStateListener() {
                @Deprecated("Deprecated in Java")
                override fun onSignalStrengthsChanged(signalStrength: SignalStrength?) {
                    if (currentNetworkType == NetworkType.CELLULAR) {
                        // This listener may pass null, and then updateCellularSignal falls back to
                        // the cell info list.
                        updateCellularSignal(signalStrength)
                        checkStreamingQuality()
                    }
                }
            }
            @Suppress("DEPRECATION")
            telephonyManager.listen(cellularListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)
        }
    }

    /**
     * Listeners only report changes, so the state present at start is read here directly.
     */
    private fun checkCurrentState() {
        // Unlike onAvailable, which marks any default network as connected, this check needs the
        // INTERNET capability.
        isNetworkConnected = isConnectedToNetwork()
        updateNetworkType()

        // updateNetworkType reads the signal only when the type changed, so this read covers a
        // type equal to the one already stored.
        when (currentNetworkType) {
            NetworkType.WIFI -> updateWifiSignal()
            NetworkType.CELLULAR -> updateCellularSignal(null)
            NetworkType.NONE -> {}
        }

        checkStreamingQuality()
    }

    /**
     * Wi-Fi wins when a network reports both transports. With no active network the capabilities
     * are null, and the type becomes NONE.
     */
    private fun updateNetworkType() {
        val network = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        val previousType = currentNetworkType

        currentNetworkType = when {
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> NetworkType.WIFI
            capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> NetworkType.CELLULAR
            else -> NetworkType.NONE
        }

        Log.d(TAG, "Network type: $currentNetworkType")
        // A new type reads its own signal, so a value on the other scale is never rated for it.
        if (currentNetworkType != previousType) {
            when (currentNetworkType) {
                NetworkType.WIFI -> updateWifiSignal()
                NetworkType.CELLULAR -> updateCellularSignal(null)
                NetworkType.NONE -> {}
            }
        }
    }

    private fun updateWifiSignal() {
        // RSSI in dBm of the current Wi-Fi connection.
        val wifiInfo = wifiManager.connectionInfo
        currentSignalStrength = wifiInfo.rssi
        Log.d(TAG, "WiFi RSSI: $currentSignalStrength dBm")
    }

    /**
     * A SignalStrength from the listener gives its 0 to 4 level directly. Null, as at startup or
     * after a switch to cellular, falls back to getCellularSignalLevel.
     */
    private fun updateCellularSignal(signalStrength: SignalStrength?) {
        currentSignalStrength = if (signalStrength != null) {
            signalStrength.level
        } else {
            getCellularSignalLevel()
        }
        Log.d(TAG, "Cellular signal level: $currentSignalStrength")
    }

    private fun getCellularSignalLevel(): Int {
        // Only the first reported cell is used. An empty or null list, or any cell type other than
        // LTE, GSM or WCDMA, yields 0, which rates UNUSABLE.
        val cellInfo = telephonyManager.allCellInfo?.firstOrNull()
        return when (cellInfo) {
            is CellInfoLte -> cellInfo.cellSignalStrength.level
            is CellInfoGsm -> cellInfo.cellSignalStrength.level
            is CellInfoWcdma -> cellInfo.cellSignalStrength.level
            else -> 0
        }
    }

    private fun isConnectedToNetwork(): Boolean {
        // No active network, or no capabilities for it, counts as disconnected.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun checkStreamingQuality() {
        // The stored type is not consulted here, so a stale WIFI or CELLULAR type is still
        // reported as NONE.
        if (!isNetworkConnected) {
            callback.onStreamQualityChanged(StreamQuality.UNUSABLE, NetworkType.NONE)
            return
        }

        val quality = when (currentNetworkType) {
            NetworkType.WIFI -> getWifiStreamQuality(currentSignalStrength)
            NetworkType.CELLULAR -> getCellularStreamQuality(currentSignalStrength)
            NetworkType.NONE -> StreamQuality.UNUSABLE
        }

        Log.d(TAG, "Stream quality: $quality for $currentNetworkType (signal: $currentSignalStrength)")
        callback.onStreamQualityChanged(quality, currentNetworkType)
    }

    private fun getWifiStreamQuality(rssi: Int): StreamQuality {
        return when {
            // Example: -55 dBm fails the first test and passes -60, so it is GOOD; -80 is below
            // -75, so it is UNUSABLE.
            rssi >= -50 -> StreamQuality.EXCELLENT
            rssi >= -60 -> StreamQuality.GOOD
            rssi >= WIFI_MIN_RSSI -> StreamQuality.POOR
            else -> StreamQuality.UNUSABLE
        }
    }

    private fun getCellularStreamQuality(level: Int): StreamQuality {
        return when {
            // Example: level 3 gives GOOD, level 2 gives POOR, and levels 1 and 0 give UNUSABLE.
            level >= 4 -> StreamQuality.EXCELLENT
            level >= 3 -> StreamQuality.GOOD
            level >= CELLULAR_MIN_LEVEL -> StreamQuality.POOR
            else -> StreamQuality.UNUSABLE
        }
    }

    /**
     * Unlike checkStreamingQuality, this ignores isNetworkConnected and rates the stored type and
     * signal alone.
     */
    fun getCurrentQuality(): StreamQuality {
        return when (currentNetworkType) {
            NetworkType.WIFI -> getWifiStreamQuality(currentSignalStrength)
            NetworkType.CELLULAR -> getCellularStreamQuality(currentSignalStrength)
            NetworkType.NONE -> StreamQuality.UNUSABLE
        }
    }

    fun isReadyForStreaming(): Boolean {
        return getCurrentQuality() != StreamQuality.UNUSABLE
    }

    fun getCurrentNetworkType(): NetworkType = currentNetworkType

    fun getSignalInfo(): String {
        return when (currentNetworkType) {
            NetworkType.WIFI -> "WiFi: $currentSignalStrength dBm"
            // The /4 reflects the top of the cellular level scale.
            NetworkType.CELLULAR -> "Cellular: Level $currentSignalStrength/4"
            NetworkType.NONE -> "No connection"
        }
    }
}
