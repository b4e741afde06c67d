/*
 * Sealed base type for the actions carried by WifiActionRelay.
 */
package com.torvinix.presentation.system.wifiactions

sealed class WifiAction
