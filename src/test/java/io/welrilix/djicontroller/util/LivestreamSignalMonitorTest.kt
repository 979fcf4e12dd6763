/*
 * Drives LivestreamSignalMonitor under Robolectric by shaping the shadows of the connectivity and
 * Wi-Fi services, then reading what the monitor reports through its callback. Each test first sets
 * up the default network, then starts the monitor and checks the last reported pair of quality and
 * network type. Later changes reach the monitor in one of two ways: an RSSI_CHANGED broadcast that
 * is delivered by idling the main looper, or a direct call on the network callback that the
 * monitor registered with ConnectivityManager. Every test stops the monitor at its end.
 */
package io.welrilix.djicontroller.util

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import io.welrilix.djicontroller.util.LivestreamSignalMonitor.NetworkType
import io.welrilix.djicontroller.util.LivestreamSignalMonitor.NetworkType.*
import io.welrilix.djicontroller.util.LivestreamSignalMonitor.StreamQuality
import io.welrilix.djicontroller.util.LivestreamSignalMonitor.StreamQuality.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

/** Stream quality from the default network and its Wi-Fi signal. */
@RunWith(RobolectricTestRunner::class)
class LivestreamSignalMonitorTest {

    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Assertions read only the last entry, so they check the monitor's most recent report, not how
     * many reports it sent.
     */
    private val reports = mutableListOf<Pair<StreamQuality, NetworkType>>()
    /**
     * Counts onNetworkLost calls; onNetworkRestored is left empty because no test asserts on it.
     */
    private var lost = 0
    private val monitor = LivestreamSignalMonitor(app, object : LivestreamSignalMonitor.LivestreamCallback {
        override fun onStreamQualityChanged(quality: StreamQuality, networkType: NetworkType) { reports += quality to networkType }
        override fun onNetworkLost() { lost++ }
        override fun onNetworkRestored(networkType: NetworkType) {}
    })

    /**
     * Gives the active network fresh capabilities with one transport and INTERNET, replacing
     * whatever an earlier call set, so the monitor's capability lookup sees only that transport.
     */
    private fun onTransport(transport: Int) = ShadowNetworkCapabilities.newInstance().also { caps ->
        shadowOf(caps).addTransportType(transport)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * Makes the default network Wi-Fi and sets the RSSI that WifiManager's connection info
     * returns; the monitor sees the change only once the test broadcasts or calls it back.
     */
    private fun onWifi(rssi: Int) {
        onTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val info = ShadowWifiInfo.newInstance().also { shadowOf(it).setRssi(rssi) }
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
    }

    @Test
    fun wifiRssiMapsToQualityAtTheThresholds() {
        onWifi(-45)
        monitor.startMonitoring()
        assertEquals(EXCELLENT to WIFI, reports.last())
        // Values sit at each band's edges: -50 is still EXCELLENT and -51 already GOOD, -60/-61
        // split GOOD from POOR, and -75/-76 split POOR from UNUSABLE, so an off-by-one in any
        // comparison fails.
        val expected = listOf(-50 to EXCELLENT, -51 to GOOD, -60 to GOOD, -61 to POOR, -70 to POOR, -75 to POOR, -76 to UNUSABLE, -80 to UNUSABLE)
        for ((rssi, quality) in expected) {
            onWifi(rssi)
            // The broadcast is only queued; idling the main looper delivers it to the monitor's
            // receiver before the assertion runs.
            app.sendBroadcast(Intent(WifiManager.RSSI_CHANGED_ACTION))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("$rssi dBm", quality to WIFI, reports.last())
        }
        monitor.stopMonitoring()
    }

    @Test
    fun noNetworkOrALostOneIsUnusable() {
        // With no active default network, the report sent on start must be UNUSABLE with type
        // NONE.
        shadowOf(cm).setDefaultNetworkActive(false)
        monitor.startMonitoring()
        assertEquals(UNUSABLE to NONE, reports.last())
        monitor.stopMonitoring()

        shadowOf(cm).setDefaultNetworkActive(true)
        onWifi(-45)
        // Callbacks already held by the shadow before start; the set difference afterwards
        // isolates the one the monitor adds, and single() requires exactly one.
        val others = shadowOf(cm).networkCallbacks.toSet()
        monitor.startMonitoring()
        assertEquals(EXCELLENT to WIFI, reports.last())
        (shadowOf(cm).networkCallbacks - others).single().onLost(cm.activeNetwork!!)
        assertEquals(1, lost)
        assertEquals(UNUSABLE to NONE, reports.last())
        monitor.stopMonitoring()
    }

    @Test
    fun aSwitchOfTheDefaultNetworkRatesTheNewNetworksOwnSignal() {
        onTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        val others = shadowOf(cm).networkCallbacks.toSet()
        monitor.startMonitoring()
        assertEquals("no cell info: level 0", UNUSABLE to CELLULAR, reports.last())
        val defaultNetwork = (shadowOf(cm).networkCallbacks - others).single()

        // The capabilities now say Wi-Fi at -80 dBm, below the -75 edge; through
        // onCapabilitiesChanged the report's type must move from CELLULAR to WIFI and the quality
        // must come from the Wi-Fi RSSI.
        onWifi(-80)
        defaultNetwork.onCapabilitiesChanged(cm.activeNetwork!!, cm.getNetworkCapabilities(cm.activeNetwork)!!)
        assertEquals(UNUSABLE to WIFI, reports.last())
        monitor.stopMonitoring()
    }
}
