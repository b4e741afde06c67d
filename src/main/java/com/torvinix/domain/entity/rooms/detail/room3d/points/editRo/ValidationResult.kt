/*
 * Outcome of a check: Valid, a suggested rounded value with a digit count defaulting to 2, or one
 * of four input errors.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.editRo

sealed class ValidationResult {
    object Valid: ValidationResult()
    class CanRound(
        val roundedValue: Double,
        val numberCount: Int = 2
    ): ValidationResult()
    sealed class Error: ValidationResult() {
        object EmptyValue: Error()
        object EmptyAll: Error()
        object EmptyFault: Error()
        object FaultCantBeZero: Error()
    }
}
