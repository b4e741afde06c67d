/*
 * Reports finished data clearing as an OperationResult that holds the given message. SuccessClear
 * never passes success, so it stays true, and the message is also the returned text.
 */
package com.torvinix.domain.system.logging

/**
 * Result for clearing data (successful).
 *
 * @param value - string value assigned to this object
 * @param success - true/false - whether this is a successful action or not
 */
sealed class ClearDataResult(value: String, success: Boolean = true) :
    OperationResult<String>(value, success) {

    /** Successful data clearing. */
    data class SuccessClear(val msg: String) : ClearDataResult(msg)

    override fun getStringRepresentation() = value

}
