/*
 * Marks a closed log. Its payload is Unit, so the text comes from msg instead.
 */
package com.torvinix.domain.system.logging

/**
 * Result for closing the log (successful).
 *
 * @param msg - string value assigned to this action
 */
data class LogClosed(val msg: String) : OperationResult<Unit>(Unit, true) {

    override fun getStringRepresentation() = msg

}
