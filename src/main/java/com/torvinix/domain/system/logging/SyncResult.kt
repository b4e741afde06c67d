/*
 * Sync outcomes whose message is logged verbatim; SuccessSync sets the success flag to true, while
 * Unsuccessful sets it to false.
 */
package com.torvinix.domain.system.logging

sealed class SyncResult(value: String, success: Boolean) : OperationResult<String>(value, success) {

    override fun getStringRepresentation(): String = value

    data class SuccessSync(private val msg: String) : SyncResult(msg, true)

    data class Unsuccessful(private val msg: String) : SyncResult(msg, false)
}
