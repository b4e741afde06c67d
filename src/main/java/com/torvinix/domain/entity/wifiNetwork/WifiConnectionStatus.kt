/*
 * The seven connection states a network row can show, from connecting to blocked.
 */
package com.torvinix.domain.entity.wifiNetwork

/**
 * Connection state of a Wi-Fi network as shown in the network list.
 */
enum class WifiConnectionStatus {
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED,
    NOT_CONNECTED,
    FAILED,
    BLOCKED
}
