/*
 * Lists the possible results of checking a password: empty, invalid, valid, or not matching.
 */
package com.torvinix.domain.entity.auth.state

enum class PasswordState {
    EMPTY,
    INVALID,
    VALID,
    NOT_EQUAL
}
