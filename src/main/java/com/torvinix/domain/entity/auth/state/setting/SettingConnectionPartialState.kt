/*
 * Sealed set of partial updates for connection settings: sync and visibility flags, current and
 * newly selected endpoint URLs, the saved endpoint list, URL check results and a save-and-advance
 * signal.
 */
package com.torvinix.domain.entity.auth.state.setting

sealed class SettingConnectionPartialState(
    private val logNameClass: String
) {
    /**
     * Returns the label passed to the constructor; data subclasses generate their own toString
     * over this one, so only the object subtype keeps the label.
     */
    override fun toString(): String = logNameClass
    data class StartAppAndNotEndpoint(val visible: Boolean = false, val hasBeenSynchronized: Boolean = true): SettingConnectionPartialState("StartAppAndNotEndpoint")
    data class HasBeenSynchronized(val synchronized: Boolean = true): SettingConnectionPartialState("HasBeenSynchronized")
    data class CurrentUseEndpoint(val url: String): SettingConnectionPartialState("CurrentUseEndpoint $url")
    data class NewSelectedEndpoint(val url: String): SettingConnectionPartialState("NewSelectedEndpoint $url")
    object NewUrlToSaveStorageAndNextScreen: SettingConnectionPartialState("NewUrlToSaveStorageAndNextScreen")
    data class AllSavedEndpoint(val listAboveEndpoint: List<String>): SettingConnectionPartialState("AllSavedEndpoint $listAboveEndpoint")
    data class IncorrectUrl(val url: String): SettingConnectionPartialState("IncorrectUrl")
    data class CorrectUrl(val url: String): SettingConnectionPartialState("IncorrectUrl")
}
