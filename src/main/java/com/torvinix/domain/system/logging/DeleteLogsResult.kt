/*
 * Reports finished log deletion as an OperationResult that holds the given message. SuccessDelete
 * never passes success, so it stays true, and the message is also the returned text.
 */
package com.torvinix.domain.system.logging

/**
 * Result for deleting logs (successful).
 *
 * @param value - string value assigned to this object
 * @param success - true/false - whether this is a successful action or not
 */
sealed class DeleteLogsResult(value: String, success: Boolean = true) :
    OperationResult<String>(value, success) {

    /** Successful logs deletion. */
    data class SuccessDelete(val msg: String) : DeleteLogsResult(msg)

    override fun getStringRepresentation() = value

}
