package com.torvinix.data.storage.prefs.setting

/**
 * Keeps the current server path and every endpoint ever added.
 */
interface SettingConnectionPrefsProvider {
    fun setPrefsConnectionEndpoint(newConnectionEndpoint: String)
    fun getCurrentServerPath(): String
    fun setCurrentServerPath(path:String)
    fun getListOldUsedConnectionEndpoint(): Set<String>
}
