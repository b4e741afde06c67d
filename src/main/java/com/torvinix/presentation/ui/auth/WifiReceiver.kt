/*
 * One receiver instance reports Wi-Fi state through two replaceable callbacks. Changes go to
 * onWifiStateChanged unless dontSendStatuses is set, and a connection already up at registration
 * goes to wifiAlreadyConnected.
 */
package com.torvinix.presentation.ui.auth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import com.torvinix.domain.entity.wifiNetwork.WifiConnectionStatus

/**
 * Turns the system's Wi-Fi network state broadcasts into [WifiConnectionStatus] changes with the
 * network's name. The broadcast is sticky: the state delivered at registration is reported through
 * the "already connected" callback instead of as a change.
 */
class WifiReceiver(private val wifiManager: WifiManager) : BroadcastReceiver() {

    // Set while the app itself switches Wi-Fi, so that change is not reported back.
    var dontSendStatuses = false

    /**
     * With these empty defaults, broadcasts that arrive before a listener is set are dropped
     * without effect.
     */
    private var onWifiStateChanged: (WifiConnectionStatus, String) -> Unit = { _, _ -> }
    private var wifiAlreadyConnected: (String) -> Unit = {}

    fun setOnWifiStateChanged(listener: (WifiConnectionStatus, String) -> Unit) {
        onWifiStateChanged = listener
    }

    fun setWifiAlreadyConnected(listener: (String) -> Unit) {
        wifiAlreadyConnected = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != WifiManager.NETWORK_STATE_CHANGED_ACTION) return
        val info = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO) ?: return
        // An SSID reported in double quotes loses them, so a quoted Lab becomes Lab; missing
        // connection info gives an empty name.
        val name = wifiManager.connectionInfo?.ssid.orEmpty().removeSurrounding("\"")
        // Detailed states that are not listed here, such as IDLE, SCANNING or SUSPENDED, are all
        // reported as DISCONNECTED.
        val status = when (info.detailedState) {
            NetworkInfo.DetailedState.CONNECTED -> WifiConnectionStatus.CONNECTED
            NetworkInfo.DetailedState.CONNECTING,
            NetworkInfo.DetailedState.AUTHENTICATING,
            NetworkInfo.DetailedState.OBTAINING_IPADDR -> WifiConnectionStatus.CONNECTING
            NetworkInfo.DetailedState.DISCONNECTING -> WifiConnectionStatus.DISCONNECTING
            NetworkInfo.DetailedState.FAILED -> WifiConnectionStatus.FAILED
            NetworkInfo.DetailedState.BLOCKED -> WifiConnectionStatus.BLOCKED
            else -> WifiConnectionStatus.DISCONNECTED
        }
        // An initial sticky state other than CONNECTED reports nothing, and this path ignores
        // dontSendStatuses.
        if (isInitialStickyBroadcast) {
            if (status == WifiConnectionStatus.CONNECTED) wifiAlreadyConnected(name)
            return
        }
        if (!dontSendStatuses) onWifiStateChanged(status, name)
    }
}
