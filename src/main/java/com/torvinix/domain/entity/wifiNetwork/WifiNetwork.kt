package com.torvinix.domain.entity.wifiNetwork

/**
 * A configured Wi-Fi network: its SSID, the system network id and its connection state.
 */
data class WifiNetwork(
    val name: String,
    val networkId: Int,
    val status: WifiConnectionStatus
)
