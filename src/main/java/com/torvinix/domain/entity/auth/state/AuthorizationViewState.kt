package com.torvinix.domain.entity.auth.state

import com.torvinix.domain.entity.auth.UserAuthInfo

/**
 * State of the local sign-in screen: the users to choose from, the field with an error, and the
 * license dialog with the user waiting behind it.
 */
data class AuthorizationViewState(
    val userList: List<UserAuthInfo>,
    val hasUsers: Boolean = false,
    val isUserListVisible: Boolean = false,
    val authElementInfo: AuthElementInfo? = null,
    val isLicenseDialogShown: Boolean = false,
    val licenseUserId: String = "",
    val isLogOutLocalAuth: Boolean = false,
    val isLoading: Boolean = false
)
