/*
 * Carries a file name as a successful OperationResult, for a file being chosen or being loaded.
 * Both subtypes hold the same kind of payload and keep success at its default, so only the subtype
 * tells the two steps apart.
 */
package com.torvinix.domain.system.logging

/**
 * Result for selecting other files (successful).
 *
 * @param value - string value assigned to this object
 * @param success - true/false - whether this is a successful action or not
 */
sealed class FileResult(value: String, success: Boolean = true) :
    OperationResult<String>(value, success) {

    /** Successful file selecting. (param) - file name assigned to this action */
    data class SuccessFileChosen(val msg: String) : FileResult(msg)

    /** Successful file loading. (param) - file name assigned to this action */
    data class SuccessFileLoaded(val msg: String) : FileResult(msg)

    override fun getStringRepresentation() = value

}
