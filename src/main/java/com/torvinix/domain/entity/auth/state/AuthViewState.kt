/*
 * Immutable snapshot of the auth screen: a required validation flag plus login, sync, server,
 * tablet and registration fields that default to null, false or empty.
 */
package com.torvinix.domain.entity.auth.state

data class AuthViewState(
    val validationResult: Boolean,
    val successLogin: String? = null,
    val doneAuth: Boolean = false,
    val lastSyncDate: String = "",
    val lastSyncSuccess: Boolean = false,
    val serverEndPoint: String = "",
    val startSync: Boolean = false,
    val tabletName: String? = null,
    val showRegistration: Boolean = false,
    val serverDate: String = ""
)
