/*
 * Pairs a user id with a password string for that user.
 */
package com.torvinix.domain.entity.auth

data class InputUserPassword(val userId: String, val password: String)
