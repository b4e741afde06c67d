/*
 * Handles server sign-in. It reads the endpoint and the server date, checks the admin role, looks
 * up or registers the tablet, signs the user in, saves entities, and reports the last sync date
 * and its success.
 */
package com.torvinix.domain.repository.auth

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single

/**
 * Server side of signing in: tablet registration, user sign-in and the last sync facts.
 */
interface AuthRepository {
    fun getServerEndPoint(): String

    fun getServerDate(): Observable<String>

    /**
     * As a Completable, the check passes by completing and fails by signalling an error.
     */
    fun isAdminRole(): Completable

    /**
     * The tablet's name on the server; empty when the tablet is not registered.
     */
    fun getTabletServerName(): Maybe<String>

    fun registerTablet(name: String): Single<String>

    fun signIn(userName: String, password: String): Completable

    fun saveEntities(): Completable

    fun getLastDateSync(): String

    fun getLastSyncSuccess(): Boolean
}
