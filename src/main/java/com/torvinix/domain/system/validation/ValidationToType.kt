/*
 * Maps a password to a single ErrorTypeValidationResponse using the checks of a private
 * PasswordValidation.
 */
package com.torvinix.domain.system.validation

class ValidationToType {
    private val passwordValidation = PasswordValidation()

    /**
     * Checks run in the order size, letter, number, and the first failure wins, so a password
     * failing all three reports only MinSizeTextFromPassword.
     */
    fun passwordValidationType(password: String): ErrorTypeValidationResponse =
        when {
            !passwordValidation.validationMinSizePassword(password) ->
                ErrorTypeValidationResponse.MinSizeTextFromPassword
            !passwordValidation.validationLetterMeet(password) ->
                ErrorTypeValidationResponse.MeetLetterFromPassword
            !passwordValidation.validationNumberMeet(password) ->
                ErrorTypeValidationResponse.MeetNumberFromPassword
            else -> ErrorTypeValidationResponse.NoErrorValidationPassword
        }
}
