package com.torvinix.data.storage.prefs

/**
 * Contract for network session and sync state. The getters return plain values, so callers cannot
 * tell a stored value from a default.
 */
interface NetworkPrefsProvider {
    fun getUserId(): Int
    fun setUserId(value: Int)

    fun getToken(): String
    fun setToken(value: String)

    fun getSavedLogin(): String
    fun setSavedLogin(value: String)

    fun getUserPassword(): String
    fun setUserPassword(value: String)

    fun getLastSyncStart(): String
    fun setLastSyncStart(value: String)

    fun getLastSyncEnd(): String
    fun setLastSyncEnd(value: String)

    fun getLastSyncSuccess(): Boolean
    fun setLastSyncSuccess(value: Boolean)

    fun getLastSyncStatus(): Int
    fun setLastSyncStatus(value: Int)
}
