/*
 * Wraps a logout message as an OperationResult whose success flag is fixed at true and whose text
 * is that message.
 */
package com.torvinix.domain.system.logging

/**
 * Results for logging out process (successful).
 *
 * @param value - string value assigned to this object
 */
sealed class LogOutResult(value: String) : OperationResult<String>(value, true) {

    /**
     * Successful log out.
     */
    data class SuccessLogOut(val msg: String) : LogOutResult(msg)

    override fun getStringRepresentation() = value

}
