/*
 * The caller of AuthInteractor.signIn picks this value to decide what openScreen emits.
 */
package com.torvinix.domain.interactor.auth

/**
 * Screen the administrator opens with a server sign-in.
 */
enum class EndpointAuthProtectedScreen {
    SYNC_SCREEN,
    SETTING_SCREEN,
    LOGGER_SCREEN,
    CLEAR_DATA_SCREEN
}
