/*
 * Immutable state for the connection settings; defaults give an empty URL and endpoint list, index
 * 0, and edit mode off.
 */
package com.torvinix.domain.entity.auth.state.setting

data class SettingConnectionViewState(
    val currentConnectionUrl: String = "",
    val listAboveEndpoint: List<String> = emptyList(),
    val selectedIndex: Int = 0,
    val editMode: Boolean = false,
    val errorServerPath: Boolean = false,
    val visibleCancelButton: Boolean = true,
    val hasBeenSynchronized: Boolean = true
)
