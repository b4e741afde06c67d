/*
 * Wi-Fi state outcomes logged as their message; both variants default to success but pass any
 * explicit flag to the base.
 */
package com.torvinix.domain.system.logging

sealed class WifiResult(value: String, success: Boolean = true) : OperationResult<String>(value, success) {

    override fun getStringRepresentation(): String = value

    data class WifiDisabled(private val msg: String, private val result: Boolean = true) : WifiResult(msg, result)

    data class WifiEnabled(private val msg: String, private val result: Boolean = true) : WifiResult(msg, result)

}
