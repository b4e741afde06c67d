/*
 * Reads synced local users as Singles, sets a user's new password, and saves the signed-in user
 * with a call that returns nothing.
 */
package com.torvinix.domain.repository.auth

import com.torvinix.domain.entity.auth.UserAuthInfo
import io.reactivex.Single

/**
 * Local users stored by the last synchronization, for signing in offline.
 */
interface AuthorizationRepository {
    fun isSynchronized(): Single<Boolean>

    fun getUser(userId: String): Single<UserAuthInfo>

    /**
     * Emits a UserAuthInfo after the password is set.
     */
    fun setNewPassword(userId: String, newPassword: String): Single<UserAuthInfo>

    fun getListUserEntity(): Single<List<UserAuthInfo>>

    fun saveSingInUser(currentUserOwn: UserAuthInfo)
}
