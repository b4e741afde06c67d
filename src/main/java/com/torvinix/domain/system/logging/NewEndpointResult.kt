/*
 * Reports a newly set endpoint as an OperationResult with success fixed to true, whose string
 * payload also serves as its text.
 */
package com.torvinix.domain.system.logging

/**
 * Result for setting a new endpoint (successful).
 *
 * @param value - string value assigned to this object
 */
sealed class NewEndpointResult(value: String) :
    OperationResult<String>(value, true) {

    /** Successful new endpoint setting. */
    data class Success(val msg: String) : NewEndpointResult(msg)

    override fun getStringRepresentation() = value

}
