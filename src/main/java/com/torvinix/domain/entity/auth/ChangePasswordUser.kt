/*
 * Holds a user id together with the current, new and repeated new password strings.
 */
package com.torvinix.domain.entity.auth

data class ChangePasswordUser(val userId: String,
                              val currentPassword: String,
                              val newPassword: String,
                              val retryNewPassword: String)
