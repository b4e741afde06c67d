/*
 * Describes a user for authentication lists: id, two name forms, a blocked flag, a password and
 * three access flags, usable as a RecyclerItem.
 */
package com.torvinix.domain.entity.auth

import com.torvinix.domain.entity.common.RecyclerItem

/**
 * Used as the default userUseToApp when no value is given.
 */
const val NOT_IN_HISTORY = -1

data class UserAuthInfo(val id: String,
                        val fullName: String,
                        val initialSurname: String,
                        val blockedUser: Boolean,
                        val password: String,
                        val accessRS: Boolean,
                        val accessES: Boolean,
                        val accessPI: Boolean,
                        val userUseToApp: Int = NOT_IN_HISTORY) : RecyclerItem
