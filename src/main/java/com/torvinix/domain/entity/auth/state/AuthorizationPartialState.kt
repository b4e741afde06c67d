/*
 * Defines a closed set of authorization outcomes, each passing a fixed log label to the base
 * constructor. Cases with a payload are data classes carrying a user id or a list of users. Cases
 * without one are singleton objects, so every use shares one instance and they can be matched by
 * identity. The objects print their label. The data classes print their generated form instead,
 * because the base toString override is not final.
 */
package com.torvinix.domain.entity.auth.state

import com.torvinix.domain.entity.auth.UserAuthInfo

/**
 * Being sealed, a when expression over these cases can be exhaustive without an else branch.
 */
sealed class AuthorizationPartialState(private val loggerMessage: String) {
    /**
     * Only the object cases reach this. Kotlin still generates toString for the data classes,
     * since this override is not final.
     */
    override fun toString(): String {
        return loggerMessage
    }

    /**
     * The label interpolates the whole list at construction, so every instance builds that string
     * even if it is never printed.
     */
    data class LoadingUsers(val userList: List<UserAuthInfo>) : AuthorizationPartialState("LoadingUsers $userList")
    data class ShowLicenseExpiresDialog(val userId: String) : AuthorizationPartialState("Show License Expires Dialog $userId")
    object NotSynchronized : AuthorizationPartialState("Not Synchronized")

    data class UserSuccessPassword(val userId: String) : AuthorizationPartialState("UserSuccessPassword $userId")
    object LogOutScreenLocalAuth : AuthorizationPartialState("LogOutScreenLocalAuth")
    data class SearchUserList(val userList: List<UserAuthInfo>) : AuthorizationPartialState("SearchUserList $userList")
    object CancelChangePassword : AuthorizationPartialState("CancelChangePassword")
    object CancelCreatePassword : AuthorizationPartialState("CancelCreatePassword")
    object SelectedWithoutPassword : AuthorizationPartialState("selectedWithoutPassword")
    data class UserChangePassword(val userList: List<UserAuthInfo>) : AuthorizationPartialState("UserChangePassword $userList")
    data class UserNewPassword(val userList: List<UserAuthInfo>) : AuthorizationPartialState("UserNewPassword $userList")
    object UserFailedLogin : AuthorizationPartialState("UserFailedLogin")

    object ErrorCreatePasswordNewNoNumbers : AuthorizationPartialState("ErrorCreatePasswordNewNoNumbers")
    object ErrorCreatePasswordNewNoLetters : AuthorizationPartialState("ErrorCreatePasswordNewNoLetters")
    object ErrorCreatePasswordNewOnlyNumbersAndLettersAllowed : AuthorizationPartialState("ErrorCreatePasswordNewOnlyNumbersAndLettersAllowed")
    object ErrorCreateNewAndRepeatPasswordsNotEquals : AuthorizationPartialState("ErrorCreateNewAndRepeatPasswordsNotEquals")
    object ErrorChangeWrongCurrentPassword : AuthorizationPartialState("ErrorChangeWrongCurrentPassword")
    object ErrorChangeNewPasswordNoNumbers : AuthorizationPartialState("ErrorChangeNewPasswordNoNumbers")
    object ErrorChangeNewPasswordNoLetters : AuthorizationPartialState("ErrorChangeNewPasswordNoLetters")
    object ErrorChangeNewPasswordOnlyNumbersAndLettersAllowed : AuthorizationPartialState("ErrorChangeNewPasswordOnlyNumbersAndLettersAllowed")
    object ChangeNewAndOldPasswordsNotEquals : AuthorizationPartialState("ChangeNewAndOldPasswordsNotEquals")
}
