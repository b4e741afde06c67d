/*
 * Keeps the current server path and a set of every endpoint passed to setPrefsConnectionEndpoint,
 * both in the same "networkPrefs" file that NetworkPrefsStorage uses, under separate keys. The two
 * values are independent: recording an endpoint does not change currentServerPath, and setting the
 * path does not add it to the set.
 */
package com.torvinix.data.storage.prefs.setting

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import javax.inject.Inject
import java.util.LinkedHashSet

class SettingConnectionPrefsStorage @Inject constructor(
    private val context: Context
) : SettingConnectionPrefsProvider {

    override fun setPrefsConnectionEndpoint(newConnectionEndpoint: String) {
        // Copy the stored set: the instance returned by SharedPreferences must not be modified in place
        val oldEndpoint = LinkedHashSet<String>(
            sharedPrefs.getStringSet(LIST_OLD_CONNECTION_ENDPOINT, LinkedHashSet()) ?: LinkedHashSet()
        )
        // Adding an endpoint that is already present leaves the set unchanged, so each endpoint is
        // stored once.
        oldEndpoint.add(newConnectionEndpoint)
        sharedPrefs.edit { putStringSet(LIST_OLD_CONNECTION_ENDPOINT, oldEndpoint) }
    }

    override var currentServerPath: String
        get() {
        return sharedPrefs.getString(END_POINT, "") ?: ""
    }
        set(path) {
        // commit = true writes synchronously, so the new path is on disk before the setter
        // returns, unlike the other writes here.
        sharedPrefs.edit(commit = true) { putString(END_POINT, path) }
    }

    override val listOldUsedConnectionEndpoint: Set<String> get() {
        // The set comes straight from SharedPreferences, so callers must treat it as read-only.
        return sharedPrefs.getStringSet(LIST_OLD_CONNECTION_ENDPOINT, emptySet()) ?: emptySet()
    }

    private val sharedPrefs: SharedPreferences by lazy {
        context.getSharedPreferences("networkPrefs", Context.MODE_PRIVATE)
    }
    companion object {
        const val END_POINT = "end_point"
        private const val LIST_OLD_CONNECTION_ENDPOINT = "list old connection endpoint"
    }
}
