/*
 * Describes a new-password outcome that is always reported as successful, with its text logged
 * unchanged.
 */
package com.torvinix.domain.system.logging

sealed class NewPasswordResult(value: String) : OperationResult<String>(value, true) {

    override fun getStringRepresentation(): String = value

    data class SuccessSavePassword(private val msg: String) : NewPasswordResult(msg)
}
