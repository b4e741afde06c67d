package com.torvinix.data.storage.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import javax.inject.Inject

class NetworkPrefsStorage @Inject constructor(
    private val context: Context
) : NetworkPrefsProvider {
    /**
     * The other values are read from the file on every access, so nothing is cached here and a
     * write is visible to the next read at once. The password alone is kept in memory: it is never
     * written to the file, and a copy an earlier version left there is removed.
     */
    override var userPassword: String = ""
        set(value) {
            field = value
            sharedPrefs.edit { remove(AUTH_PASSWORD) }
        }
    /**
     * Reads as empty string when no token was stored.
     */
    override var token: String
        get() = sharedPrefs.getString(TOKEN_VALUE, "") ?: ""
        set(value) {
            sharedPrefs.edit { putString(TOKEN_VALUE, value) }
        }
    override var savedLogin: String
        get() = sharedPrefs.getString(LOGIN_VALUE, "") ?: ""
        set(value) {
            sharedPrefs.edit { putString(LOGIN_VALUE, value) }
        }
    /**
     * Reads 0 when no id was stored, so 0 serves as the unset value.
     */
    override var userId: Int
        get() = sharedPrefs.getInt(USER_ID, 0)
        set(value) {
            sharedPrefs.edit { putInt(USER_ID, value) }
        }
    override var lastSyncStart: String
        get() = sharedPrefs.getString(LAST_SYNC_START, "") ?: ""
        set(value) {
            sharedPrefs.edit { putString(LAST_SYNC_START, value) }
        }
    /**
     * Reads -1 until a status is first written, which keeps "never synced" apart from any stored
     * status.
     */
    override var lastSyncStatus: Int
        get() = sharedPrefs.getInt(LAST_SYNC_STATUS, -1)
        set(value) {
            sharedPrefs.edit { putInt(LAST_SYNC_STATUS, value) }
        }
    override var lastSyncEnd: String
        get() = sharedPrefs.getString(LAST_SYNC_END, "") ?: ""
        set(value) {
            sharedPrefs.edit { putString(LAST_SYNC_END, value) }
        }
    /**
     * Writes go through apply-style edits and are flushed to disk asynchronously.
     */
    override var lastSyncSuccess: Boolean
        get() = sharedPrefs.getBoolean(LAST_SYNC_SUCCESS, false)
        set(value) {
            sharedPrefs.edit { putBoolean(LAST_SYNC_SUCCESS, value) }
        }

    /**
     * Same "networkPrefs" file as SettingConnectionPrefsStorage, so key names must stay distinct
     * across both classes.
     */
    private val sharedPrefs: SharedPreferences by lazy {
        context.getSharedPreferences("networkPrefs", Context.MODE_PRIVATE)
    }

    /**
     * Renaming a key orphans the value saved under the old name.
     */
    private companion object {
        const val AUTH_PASSWORD = "auth password"
        const val TOKEN_VALUE = "token_value"
        const val LOGIN_VALUE = "login_value"
        const val USER_ID = "user_id"
        const val LAST_SYNC_START = "last_sync_start"
        const val LAST_SYNC_STATUS = "last_sync_status"
        const val LAST_SYNC_END = "last_sync_end"
        const val LAST_SYNC_SUCCESS = "last_sync_success"
    }
}
