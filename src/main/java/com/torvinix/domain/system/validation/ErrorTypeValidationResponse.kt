/*
 * Closed set of password validation outcomes: a success object, three failure objects, and
 * SubmitValidation, which pairs a user id with one nested outcome.
 */
package com.torvinix.domain.system.validation

sealed class ErrorTypeValidationResponse {
    object NoErrorValidationPassword: ErrorTypeValidationResponse()
    object MeetLetterFromPassword: ErrorTypeValidationResponse()
    object MeetNumberFromPassword: ErrorTypeValidationResponse()
    object MinSizeTextFromPassword: ErrorTypeValidationResponse()

    class SubmitValidation(
        val userId: String,
        val error: ErrorTypeValidationResponse
    ): ErrorTypeValidationResponse()
}
