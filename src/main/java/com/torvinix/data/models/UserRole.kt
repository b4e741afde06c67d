/*
 * Four user roles; reordering them changes their ordinal values.
 */
package com.torvinix.data.models

enum class UserRole {
    ADMINISTRATOR, MEASURER, EXECUTIVE, ENGINEER
}
