/*
 * Pairs a field's type with its password state as one value with value equality.
 */
package com.torvinix.domain.entity.auth.state

data class AuthElementInfo(
    val fieldType: FieldType,
    val passwordState: PasswordState
)
