/*
 * Reads the saved endpoints, the current one and whether a sync has happened, all as Singles,
 * while saveNewEndpoint is synchronous.
 */
package com.torvinix.domain.repository.auth.setting

import io.reactivex.Single

/**
 * Server endpoints known to the app and the current one.
 */
interface SettingConnectionRepository {
    fun getAboveSavedEndpointList(): Single<List<String>>

    fun currentEndpoint(): Single<String>

    fun hasBeenSynchronized(): Single<Boolean>

    fun saveNewEndpoint(url: String)
}
