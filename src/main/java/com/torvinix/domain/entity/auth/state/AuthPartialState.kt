/*
 * Closed set of outcomes an auth step can report, each case carrying only the data for that
 * outcome. Data classes compare by content, and objects are single shared instances, so `when`
 * over this type can be exhaustive without an else branch.
 */
package com.torvinix.domain.entity.auth.state

sealed class AuthPartialState {
    /**
     * Returns this same instance typed as the sealed base, so a subtype value fits where
     * AuthPartialState is expected.
     */
    fun partial() = this

    data class Loaded(
        val progress: Boolean = false
    ) : AuthPartialState()

    data class ValidationFieldAuth(
        val successValidation: Boolean,
        val login: String,
        val password: String
    ) : AuthPartialState()

    data class Sync(
        val login: String,
        val password: String,
        val lastDateSync: String = "",
        val lastSyncSuccess: Boolean = false,
        val serverDate: String = ""
    ) : AuthPartialState()

    data class Error(
        val error: Throwable
    ) : AuthPartialState()

    data class SignInSettingPerform(
        val login: String,
        val password: String
    ) : AuthPartialState()

    data class SignInLoggerPerform(
        val login: String,
        val password: String
    ) : AuthPartialState()

    data class SignInClearDataPerform(
        val login: String,
        val password: String
    ) : AuthPartialState()

    data class SignInSyncPerform(val successful: Boolean) : AuthPartialState()

    data class ServerEndPoint(val endPoint: String) : AuthPartialState()

    object TabletNotRegistered : AuthPartialState()

    object CancelRegistration : AuthPartialState()

    /**
     * A plain class, not data, so two instances with the same tabletName are unequal and print
     * without their field.
     */
    class SyncPendingStarted(val tabletName: String) : AuthPartialState()

    object SyncClosed : AuthPartialState()

    object SyncCancel : AuthPartialState()

    object CancelScreen : AuthPartialState()

}
