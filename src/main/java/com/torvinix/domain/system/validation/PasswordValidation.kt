/*
 * Checks a device password against three separate rules (length, a letter and a digit), and
 * callers combine the results.
 */
package com.torvinix.domain.system.validation

/**
 * Shortest password a user may set for the device.
 */
private const val MIN_PASSWORD_SIZE = 6

class PasswordValidation {

    /**
     * For example, "abc12" has length 5 and fails, while "abc123" passes.
     */
    fun validationMinSizePassword(password: String): Boolean = password.length >= MIN_PASSWORD_SIZE

    fun validationLetterMeet(password: String): Boolean = password.any { it.isLetter() }

    fun validationNumberMeet(password: String): Boolean = password.any { it.isDigit() }
}
