/*
 * Records a saved password change as an OperationResult that is always successful, whose string
 * payload is the message and is returned unchanged as its text.
 */
package com.torvinix.domain.system.logging

/**
 * Result for changing the password.
 *
 * @param value - string value assigned to this object
 */
sealed class ChangePasswordResult(value: String) : OperationResult<String>(value, true) {

    /** Successful password changing, succeeded saving */
    data class SuccessSavePassword(val msg: String) : ChangePasswordResult(msg)

    override fun getStringRepresentation() = value

}
