/*
 * Models a login outcome as an OperationResult. SuccessLogin carries the user name with success
 * true, and UnsuccessfulLogin carries a failure message with success false, which makes it the
 * only subtype here that sets false. Either way the message is the logged text.
 */
package com.torvinix.domain.system.logging

/**
 * Results for logging in process.
 *
 * @param value - string value assigned to this object
 * @param success - true/false - whether this is a successful action or not
 */
sealed class LoginResult(value: String, success: Boolean) : OperationResult<String>(value, success) {

    /**
     * Successful log in.
     * (param) - name of the user
     */
    data class SuccessLogin(val msg: String) : LoginResult(msg, true)

    /**
     * Unsuccessful log in.
     * (param) - descriptive message of unsuccessful login
     */
    data class UnsuccessfulLogin(val msg: String) : LoginResult(msg, false)

    override fun getStringRepresentation() = value

}
