/*
 * Enumerates six password input fields, grouped as login and new-password entry, then
 * change-password entry.
 */
package com.torvinix.domain.entity.auth.state

enum class FieldType {
    LOGIN_PASSWORD,
    NEW_PASSWORD,
    REPEAT_NEW_PASSWORD,

    OLD_PASSWORD,
    CHANGE_PASSWORD,
    REPEAT_CHANGE_PASSWORD;
}
