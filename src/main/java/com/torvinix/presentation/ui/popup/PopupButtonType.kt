package com.torvinix.presentation.ui.popup

/**
 * Kinds of popup buttons; declaration order fixes each constant's ordinal.
 */
enum class PopupButtonType {
    WIFI_ON_OFF,
    LANTERN,
    AUTO_BRIGHTNESS,
    BRIGHTNESS,
    SYNC,
    CONNECTION_SETTINGS,
    JOURNAL,
    CLEAR_DATA,
    ABOUT_TABLET,
    CLOSE_APP,
    LOGOUT
}
