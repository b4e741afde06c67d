/*
 * Wraps a flashlight state change message as an OperationResult fixed to success, whose text is
 * that message unchanged.
 */
package com.torvinix.domain.system.logging

/**
 * Result for flashlight state change action.
 *
 * @param value - string value assigned to this object
 */
sealed class FlashlightResult(value: String) : OperationResult<String>(value, true) {

    /** Successful flashlight state change. */
    data class Success(val msg: String) : FlashlightResult(msg)

    override fun getStringRepresentation() = value

}
