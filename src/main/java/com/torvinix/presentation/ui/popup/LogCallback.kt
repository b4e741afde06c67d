/*
 * Closed set of Wi-Fi outcomes, each carrying only the fields it reports, so a `when` over them
 * can be exhaustive without an else branch.
 */
package com.torvinix.presentation.ui.popup

sealed class LogCallback {
    /**
     * networkName is nullable only here.
     */
    data class Wifi(val isEnabled: Boolean, val networkName: String?) : LogCallback()
    data class Connected(val networkName: String) : LogCallback()
    object WifiAlreadyEnabledWithoutConnection : LogCallback()
    data class AlreadyConnected(val networkName: String) : LogCallback()
    data class ErrorWhileConnectingByUser(val networkName: String, val isAuthError: Boolean) :
        LogCallback()

    data class Disconnected(val networkName: String) : LogCallback()
}
