/*
 * Declares access to the current server endpoint and the recorded endpoint history.
 */
package com.torvinix.data.storage.prefs.setting

interface SettingConnectionPrefsProvider {
    fun setPrefsConnectionEndpoint(newConnectionEndpoint: String)
    var currentServerPath: String
    val listOldUsedConnectionEndpoint: Set<String>
}
