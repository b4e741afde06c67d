/*
 * Reads the stored users through AuthorizationRepository and turns each user action into
 * AuthorizationPartialState streams: listing and search, the password check against the license
 * date, and creating or changing a device password. Typed passwords are compared and stored only
 * as the output of PasswordEncrypt.encryptThisString. Successful sign-ins, failed ones and
 * password saves are pushed to OperationRelay.
 */
package com.torvinix.domain.interactor.auth

import com.torvinix.domain.entity.auth.ChangePasswordUser
import com.torvinix.domain.entity.auth.InputUserPassword
import com.torvinix.domain.entity.auth.UserAuthInfo
import com.torvinix.domain.entity.auth.state.AuthorizationPartialState
import com.torvinix.domain.repository.ResourceRepository
import com.torvinix.domain.repository.auth.AuthorizationRepository
import com.torvinix.domain.system.encrypt.PasswordEncrypt
import com.torvinix.domain.system.logging.ChangePasswordResult
import com.torvinix.domain.system.logging.LoginResult
import com.torvinix.domain.system.logging.NewPasswordResult
import com.torvinix.domain.system.logging.Operation
import com.torvinix.domain.system.logging.OperationRelay
import com.torvinix.domain.system.validation.ErrorTypeValidationResponse
import com.torvinix.domain.system.validation.ValidationToType

import io.reactivex.Observable
import io.reactivex.Single

import java.util.Date

import javax.inject.Inject

/**
 * Local sign-in with the users and device passwords stored by the last synchronization. Device
 * passwords are stored encrypted; blocked users are neither listed nor let in.
 */
class AuthorizationUserInteractor @Inject constructor(
    private val repository: AuthorizationRepository,
    private val passwordEncrypt: PasswordEncrypt,
    private val resourceRepository: ResourceRepository,
    private val operationRelay: OperationRelay
) {

    /**
     * One validator shared by changePassword and setNewPassword, so both apply the same password
     * rules.
     */
    private val validation = ValidationToType()

    /**
     * Emits one LoadingUsers with the whole active list. There are no loading states or error
     * mapping here, so a repository error reaches the subscriber as is.
     */
    fun getUsers(): Observable<AuthorizationPartialState> =
        activeUsers()
            .map { AuthorizationPartialState.LoadingUsers(it).partial() }
            .toObservable()

    /**
     * Users whose full name contains [query], case-insensitively; an empty query lists all.
     */
    fun searchUser(query: String): Observable<AuthorizationPartialState> =
        activeUsers()
            .map { users -> users.filter { it.fullName.contains(query.trim(), ignoreCase = true) } }
            .map { AuthorizationPartialState.SearchUserList(it).partial() }
            .toObservable()

    /**
     * Emits NotSynchronized when the last synchronization did not succeed; otherwise nothing.
     */
    fun checkSynchronized(): Observable<AuthorizationPartialState> =
        repository.isSynchronized()
            .filter { !it }
            .map { AuthorizationPartialState.NotSynchronized.partial() }
            .toObservable()

    /**
     * A correct password signs the user in, unless the license expired before [licenseDate]
     * passed; then the license dialog is shown first. Every attempt is logged.
     */
    fun checkInputUserPassword(input: InputUserPassword, licenseDate: Date): Observable<AuthorizationPartialState> =
        repository.getUser(input.userId)
            .map { user ->
                when {
                    // Checked first because passwordMatches is false for an empty stored password.
                    // In any other order, a user with no device password would get UserFailedLogin
                    // and a log entry.
                    user.password.isEmpty() -> AuthorizationPartialState.SelectedWithoutPassword
                    // A blocked user fails even with the right password, and both cases are
                    // logged.
                    user.blockedUser || !passwordMatches(input.password, user) -> {
                        // The entry records the typed password, through withIncorrectPassword,
                        // with the user's full name as subject.
                        logLocalLoginFailed(user, input.password)
                        AuthorizationPartialState.UserFailedLogin
                    }
                    // Reached only with a correct password, so a wrong one never opens the license
                    // dialog. For example, a licenseDate of yesterday gives
                    // ShowLicenseExpiresDialog and no sign-in yet.
                    Date().after(licenseDate) -> AuthorizationPartialState.ShowLicenseExpiresDialog(user.id)
                    else -> signIn(user)
                }
            }
            .toObservable()

    /**
     * Signs in the user whose license dialog was closed.
     */
    fun signInAfterLicenseDialog(userId: String): Observable<AuthorizationPartialState> =
        repository.getUser(userId)
            .map { signIn(it) }
            .toObservable()

    /**
     * The current password must match, the new one must meet the password rules and be typed the
     * same twice.
     */
    fun changePassword(change: ChangePasswordUser): Observable<AuthorizationPartialState> =
        repository.getUser(change.userId)
            .flatMap { user ->
                val error = when {
                    // The current password is checked before the new one, so a wrong current
                    // password hides any rule errors in the new one.
                    !passwordMatches(change.currentPassword, user) ->
                        AuthorizationPartialState.ErrorChangeWrongCurrentPassword
                    else -> when (validation.passwordValidationType(change.newPassword)) {
                        // Only these three validation results are errors; any other result falls
                        // through to the repeat check.
                        ErrorTypeValidationResponse.MinSizeTextFromPassword ->
                            AuthorizationPartialState.ErrorChangeNewPasswordOnlyNumbersAndLettersAllowed
                        ErrorTypeValidationResponse.MeetLetterFromPassword ->
                            AuthorizationPartialState.ErrorChangeNewPasswordNoLetters
                        ErrorTypeValidationResponse.MeetNumberFromPassword ->
                            AuthorizationPartialState.ErrorChangeNewPasswordNoNumbers
                        else -> if (change.newPassword != change.retryNewPassword)
                            // Reached only when the new password passes the rules. Null below
                            // means every check passed and the password is saved.
                            AuthorizationPartialState.ChangeNewAndOldPasswordsNotEquals
                        else null
                    }
                }
                // An error is emitted alone, without saving. On success, the log entry is written
                // before UserChangePassword is emitted with the refreshed list.
                if (error != null) Single.just(error.partial())
                else savePassword(user, change.newPassword)
                    .doOnSuccess { logPasswordChanged(user) }
                    .map { AuthorizationPartialState.UserChangePassword(it).partial() }
            }
            .toObservable()

    /**
     * The first device password of a user must meet the password rules and be typed the same
     * twice.
     */
    fun setNewPassword(change: ChangePasswordUser): Observable<AuthorizationPartialState> =
        repository.getUser(change.userId)
            .flatMap { user ->
                val error = when (validation.passwordValidationType(change.newPassword)) {
                    // Same three rules as in changePassword, but no current password is checked.
                    ErrorTypeValidationResponse.MinSizeTextFromPassword ->
                        AuthorizationPartialState.ErrorCreatePasswordNewOnlyNumbersAndLettersAllowed
                    ErrorTypeValidationResponse.MeetLetterFromPassword ->
                        AuthorizationPartialState.ErrorCreatePasswordNewNoLetters
                    ErrorTypeValidationResponse.MeetNumberFromPassword ->
                        AuthorizationPartialState.ErrorCreatePasswordNewNoNumbers
                    else -> if (change.newPassword != change.retryNewPassword)
                        // Null means the password is saved, logged as newly set, and
                        // UserNewPassword carries the refreshed list.
                        AuthorizationPartialState.ErrorCreateNewAndRepeatPasswordsNotEquals
                    else null
                }
                if (error != null) Single.just(error.partial())
                else savePassword(user, change.newPassword)
                    .doOnSuccess { logPasswordSet(user) }
                    .map { AuthorizationPartialState.UserNewPassword(it).partial() }
            }
            .toObservable()

    /**
     * Every list this class emits passes through here, so blocked users never appear in
     * LoadingUsers, in SearchUserList or in the lists sent after a password save.
     */
    private fun activeUsers(): Single<List<UserAuthInfo>> =
        repository.getListUserEntity()
            .map { users -> users.filterNot { it.blockedUser } }

    /**
     * Compares encrypted forms: the typed text is encrypted and matched against the stored value.
     * An empty stored password never matches, not even an empty typed one.
     */
    private fun passwordMatches(password: String, user: UserAuthInfo): Boolean =
        user.password.isNotEmpty() && passwordEncrypt.encryptThisString(password) == user.password

    /**
     * Stores the encrypted password and gives the refreshed user list.
     */
    private fun savePassword(user: UserAuthInfo, password: String): Single<List<UserAuthInfo>> =
        repository.setNewPassword(user.id, passwordEncrypt.encryptThisString(password))
            .flatMap { activeUsers() }

    /**
     * Shared by the direct sign-in and the one after the license dialog. It does not check the
     * password or the blocked flag itself, so its callers must do that first.
     */
    private fun signIn(user: UserAuthInfo): AuthorizationPartialState {
        // The user is stored as signed in before the success entry is logged and the result is
        // returned.
        repository.saveSingInUser(user)
        Operation.LocalLoginOperation(
            LoginResult.SuccessLogin(resourceRepository.getResultSuccess()),
            resourceRepository.getLogInTryLocal()
        )
            .setAccessSubject(user.fullName)
            .let(operationRelay::pushOperation)
        return AuthorizationPartialState.UserSuccessPassword(user.id)
    }

    private fun logLocalLoginFailed(user: UserAuthInfo, password: String) {
        Operation.LocalLoginOperation(
            LoginResult.UnsuccessfulLogin(resourceRepository.getResultUnSuccess()),
            resourceRepository.getLogInTryLocal()
        )
            .withIncorrectPassword(password)
            .setAccessSubject(user.fullName)
            .let(operationRelay::pushOperation)
    }

    /**
     * Runs only after the repository confirms the save.
     */
    private fun logPasswordChanged(user: UserAuthInfo) {
        Operation.ChangePassword(
            ChangePasswordResult.SuccessSavePassword(resourceRepository.getResultSuccess()),
            resourceRepository.getChangingPasswordDevice()
        )
            .setAccessSubject(user.fullName)
            .let(operationRelay::pushOperation)
    }

    /**
     * Like logPasswordChanged, but recorded as a new-password operation with its own resource
     * text.
     */
    private fun logPasswordSet(user: UserAuthInfo) {
        Operation.NewPasswordOperation(
            NewPasswordResult.SuccessSavePassword(resourceRepository.getResultSuccess()),
            resourceRepository.getSettingPasswordDevice()
        )
            .setAccessSubject(user.fullName)
            .let(operationRelay::pushOperation)
    }

    /**
     * Upcasts a subtype so that Single.just and map infer AuthorizationPartialState. RxJava
     * streams are invariant, so a stream of a subclass would not fit the declared return types.
     */
    private fun AuthorizationPartialState.partial(): AuthorizationPartialState = this
}
