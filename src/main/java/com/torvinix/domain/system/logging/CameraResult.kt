/*
 * Wraps a camera open or close message as an OperationResult that carries that string. Both
 * subtypes leave success at its default of true.
 */
package com.torvinix.domain.system.logging

/**
 * Result for camera opening/closing actions (successful).
 *
 * @param value - string value assigned to this object
 * @param success - true/false - whether this is a successful action or not
 */
sealed class CameraResult(value: String, success: Boolean = true) :
    OperationResult<String>(value, success) {

    /** Successful camera opening. */
    data class SuccessCameraOpen(val msg: String) : CameraResult(msg)

    /** Successful camera closing. */
    data class SuccessCameraClose(val msg: String) : CameraResult(msg)

    /**
     * The logged text is exactly the message given to either subtype.
     */
    override fun getStringRepresentation() = value

}
