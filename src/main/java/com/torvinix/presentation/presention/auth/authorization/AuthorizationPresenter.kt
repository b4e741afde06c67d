/*
 * Drives the authorization screen by turning each view intent into partial states, mostly through
 * the interactor, and folding them into one view state that the view renders. getActions merges
 * all intents into a single stream. bindIntents shares that stream between two consumers. The
 * first runs side effects: messages, storing recent users, the local sign-in flag and navigation.
 * The second reduces partial states into AuthorizationViewState. The only state kept outside the
 * stream is in AppPrefsProvider: the recent user id list and the localAuthorisation flag.
 */
package com.torvinix.presentation.presention.auth.authorization

import com.torvinix.data.storage.prefs.AppPrefsProvider
import com.torvinix.data.system.ResourceManager
import com.torvinix.data.toothpick.qualifier.LicenseDate
import com.torvinix.domain.entity.auth.state.AuthElementInfo
import com.torvinix.domain.entity.auth.state.AuthorizationPartialState
import com.torvinix.domain.entity.auth.state.AuthorizationViewState
import com.torvinix.domain.entity.auth.state.FieldType
import com.torvinix.domain.entity.auth.state.PasswordState
import com.torvinix.domain.interactor.auth.AuthorizationUserInteractor
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.base.BaseMviPresenter
import com.torvinix.presentation.system.actions.NavigationAction
import com.torvinix.presentation.system.actions.relay.NavigationActionRelay
import com.torvinix.presentation.system.message.SystemMessage
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import timber.log.Timber
import java.util.Date
import javax.inject.Inject

/**
 * licenseDate is injected once and passed unchanged into every login check, so the license-expiry
 * decision is made by the interactor, not here.
 */
class AuthorizationPresenter @Inject constructor(
    private val interactor: AuthorizationUserInteractor,
    private val resourceManager: ResourceManager,
    private val actionRouter: NavigationActionRelay,
    private val appPrefsProvider: AppPrefsProvider,
    private val systemMessage: SystemMessage,
    @LicenseDate private val licenseDate: Date
) : BaseMviPresenter<AuthorizationView, AuthorizationViewState>() {

    /**
     * Builds each new state as a copy of the previous one. Every branch sets authElementInfo:
     * error states mark one field with a PasswordState, and all other states reset it to null. Any
     * field error therefore disappears on the next non-error state. The when has no else branch,
     * so adding a partial state subtype won't compile until it is handled here. NotSynchronized is
     * the only branch that leaves isUserListVisible untouched.
     */
    private val reducer = BiFunction { oldViewState: AuthorizationViewState, partialState: AuthorizationPartialState ->
        when (partialState) {

            is AuthorizationPartialState.LoadingUsers -> oldViewState.copy(
                userList = partialState.userList, hasUsers = partialState.userList.isNotEmpty(),
                isUserListVisible = true, authElementInfo = null
            )

            is AuthorizationPartialState.UserSuccessPassword -> oldViewState.copy(
                isUserListVisible = false, authElementInfo = null, isLicenseDialogShown = false
            )

            is AuthorizationPartialState.ShowLicenseExpiresDialog -> oldViewState.copy(
                isUserListVisible = false, authElementInfo = null, isLicenseDialogShown = true,
                licenseUserId = partialState.userId
            )

            is AuthorizationPartialState.LogOutScreenLocalAuth -> oldViewState.copy(
                isLogOutLocalAuth = true, isUserListVisible = false, authElementInfo = null
            )

            is AuthorizationPartialState.SearchUserList -> oldViewState.copy(
                userList = partialState.userList, isUserListVisible = true, authElementInfo = null
            )

            is AuthorizationPartialState.UserChangePassword -> oldViewState.copy(
                userList = partialState.userList, isUserListVisible = true, authElementInfo = null
            )

            is AuthorizationPartialState.UserNewPassword -> oldViewState.copy(
                userList = partialState.userList, isUserListVisible = true, authElementInfo = null
            )

            is AuthorizationPartialState.CancelChangePassword -> oldViewState.copy(
                isUserListVisible = false, authElementInfo = null
            )

            is AuthorizationPartialState.CancelCreatePassword -> oldViewState.copy(
                isUserListVisible = false, authElementInfo = null
            )

            is AuthorizationPartialState.SelectedWithoutPassword -> oldViewState.copy(
                isUserListVisible = false, authElementInfo = null
            )

            is AuthorizationPartialState.NotSynchronized -> oldViewState.copy(
                isLoading = false, authElementInfo = null
            )

            is AuthorizationPartialState.UserFailedLogin -> oldViewState.copy(
                isUserListVisible = false, authElementInfo = fillAuthInfo(FieldType.LOGIN_PASSWORD, PasswordState.INVALID)
            )

            is AuthorizationPartialState.ErrorCreatePasswordNewNoNumbers -> oldViewState.copy(
                isUserListVisible = false, authElementInfo = fillAuthInfo(FieldType.NEW_PASSWORD, PasswordState.INVALID)
            )

            is AuthorizationPartialState.ErrorCreatePasswordNewNoLetters -> oldViewState.copy(
                isUserListVisible = false, authElementInfo = fillAuthInfo(FieldType.NEW_PASSWORD, PasswordState.INVALID)
            )

            is AuthorizationPartialState.ErrorCreatePasswordNewOnlyNumbersAndLettersAllowed -> oldViewState.copy(
                isUserListVisible = false, authElementInfo = fillAuthInfo(FieldType.NEW_PASSWORD, PasswordState.INVALID)
            )

            is AuthorizationPartialState.ErrorCreateNewAndRepeatPasswordsNotEquals -> oldViewState.copy(
                isUserListVisible = false, authElementInfo = fillAuthInfo(FieldType.REPEAT_NEW_PASSWORD, PasswordState.NOT_EQUAL)
            )

            is AuthorizationPartialState.ErrorChangeWrongCurrentPassword -> oldViewState.copy(
                isUserListVisible = false, authElementInfo = fillAuthInfo(FieldType.OLD_PASSWORD, PasswordState.INVALID)
            )

            is AuthorizationPartialState.ErrorChangeNewPasswordNoNumbers -> oldViewState.copy(
                isUserListVisible = false, authElementInfo = fillAuthInfo(FieldType.CHANGE_PASSWORD, PasswordState.INVALID)
            )

            is AuthorizationPartialState.ErrorChangeNewPasswordNoLetters -> oldViewState.copy(
                isUserListVisible = false, authElementInfo = fillAuthInfo(FieldType.CHANGE_PASSWORD, PasswordState.INVALID)
            )

            is AuthorizationPartialState.ErrorChangeNewPasswordOnlyNumbersAndLettersAllowed -> oldViewState.copy(
                isUserListVisible = false, authElementInfo = fillAuthInfo(FieldType.CHANGE_PASSWORD, PasswordState.INVALID)
            )

            is AuthorizationPartialState.ChangeNewAndOldPasswordsNotEquals -> oldViewState.copy(
                isUserListVisible = false, authElementInfo = fillAuthInfo(FieldType.REPEAT_CHANGE_PASSWORD, PasswordState.NOT_EQUAL)
            )
        }
    }

    /**
     * share() gives the side-effect subscriber and the reducer a single upstream subscription.
     * Without it, each subscriber would trigger its own interactor calls for every intent, so
     * logins and password changes would run twice.
     */
    override fun bindIntents() {
        val actions: Observable<AuthorizationPartialState> = getActions()
            .share()

        subscribeActions(actions)

        val initViewState = AuthorizationViewState(userList = emptyList())
        // scan emits initViewState before any intent arrives, so render first receives an empty
        // user list with default flags.
        subscribeViewState(actions.scan(initViewState, reducer), AuthorizationView::render)
    }

    /**
     * Handles effects only and changes no view state. States with no branch here, such as
     * LoadingUsers, ShowLicenseExpiresDialog, UserFailedLogin, NotSynchronized and the not-equal
     * or wrong-current-password errors, are shown only through the reducer. An error in the stream
     * is logged by Timber::e and ends this subscription.
     */
    private fun subscribeActions(actions: Observable<AuthorizationPartialState>) {
        val disposable: Disposable = actions
            .subscribe({
                // Success first saves the recent user, then marks the local sign-in, and only
                // then navigates, so the next screen reads the updated prefs.
                if (it is AuthorizationPartialState.UserSuccessPassword) {
                    saveLogInUserToRecent(it.userId)

                    appPrefsProvider.localAuthorisation = true

                    actionRouter.pushAction(NavigationAction.SignIn)
                } else if (it is AuthorizationPartialState.CancelChangePassword) {
                    systemMessage.send(resourceManager.getString(R.string.password_change_canceled))
                } else if (it is AuthorizationPartialState.CancelCreatePassword) {
                    // Cancelling creation and choosing to proceed without a password both show the
                    // same password_not_assigned text.
                    systemMessage.send(resourceManager.getString(R.string.password_not_assigned))
                } else if (it is AuthorizationPartialState.UserChangePassword) {
                    systemMessage.send(resourceManager.getString(R.string.done_change_password))
                } else if (it is AuthorizationPartialState.UserNewPassword) {
                    systemMessage.send(resourceManager.getString(R.string.done_new_password))
                } else if (it is AuthorizationPartialState.SelectedWithoutPassword) {
                    systemMessage.send(resourceManager.getString(R.string.password_not_assigned))
                } else if (it is AuthorizationPartialState.ErrorCreatePasswordNewNoNumbers) {
                    // Create-password rule errors and the matching change-password errors below
                    // use the same three strings. The reducer tells them apart by marking
                    // NEW_PASSWORD or CHANGE_PASSWORD.
                    systemMessage.send(resourceManager.getString(R.string.need_one_numeral))
                } else if (it is AuthorizationPartialState.ErrorCreatePasswordNewNoLetters) {
                    systemMessage.send(resourceManager.getString(R.string.need_one_letter))
                } else if (it is AuthorizationPartialState.ErrorCreatePasswordNewOnlyNumbersAndLettersAllowed) {
                    systemMessage.send(resourceManager.getString(R.string.size_password_invalid))
                } else if (it is AuthorizationPartialState.ErrorChangeNewPasswordNoNumbers) {
                    systemMessage.send(resourceManager.getString(R.string.need_one_numeral))
                } else if (it is AuthorizationPartialState.ErrorChangeNewPasswordNoLetters) {
                    systemMessage.send(resourceManager.getString(R.string.need_one_letter))
                } else if (it is AuthorizationPartialState.ErrorChangeNewPasswordOnlyNumbersAndLettersAllowed) {
                    systemMessage.send(resourceManager.getString(R.string.size_password_invalid))
                }
            }, Timber::e)

        // Registers the subscription with the base presenter through bind, which is not called for
        // the view-state stream handled by subscribeViewState.
        bind(disposable)
    }

    /**
     * Keeps up to two recent ids, newest first. If userId is anywhere in the stored list, only
     * reorderRecent runs. Otherwise it is put in front of the previous first entry and everything
     * else is dropped. Examples: [] with C gives [C], [A] with C gives [C,A], and [A,B] with C
     * gives [C,A].
     */
    private fun saveLogInUserToRecent(userId: String) {
        val oldRecent = appPrefsProvider.saveSignInUserId

        if (oldRecent.contains(userId)) {
            reorderRecent(userId)
            return
        }

        val newRecent = when {
            oldRecent.isEmpty() -> listOf(userId)
            else -> listOf(userId, oldRecent.first())
        }

        appPrefsProvider.saveSignInUserId = newRecent
    }

    /**
     * Looks only at the first two ids and swaps them when the user is second. [A,B] with B becomes
     * [B,A]. [A,B] with A and a single stored [A] are left unchanged, so prefs are written only
     * when the order actually changes.
     */
    private fun reorderRecent(userId: String) {
        val oldRecent = appPrefsProvider.saveSignInUserId.take(2)

        if (oldRecent.size == 2 && oldRecent.first() != userId) {
            val reorderRecent = oldRecent.reversed()
            appPrefsProvider.saveSignInUserId = reorderRecent
        }
    }

    /**
     * The reducer uses this for every error branch to pair the field in error with its password
     * state.
     */
    private fun fillAuthInfo(fieldType: FieldType, passState: PasswordState): AuthElementInfo {
        return AuthElementInfo(fieldType = fieldType, passwordState = passState)
    }

    /**
     * switchMap on the user list, login, resume and search intents means a newer emission cancels
     * the interactor result still pending for the older one. For example, typing a new search
     * drops results for the previous query. flatMap on password change, password creation and
     * license sign-in keeps every request's result, even when requests overlap.
     */
    private fun getActions(): Observable<AuthorizationPartialState> {

        val intentFirstListUser: Observable<AuthorizationPartialState> = intent(AuthorizationView::getUserList)
            .switchMap { interactor.getUsers() }

        val intentLoginUser: Observable<AuthorizationPartialState> = intent(AuthorizationView::tryLogin)
            .switchMap { interactor.checkInputUserPassword(it, licenseDate) }

        val checkSynchronizedIntent: Observable<AuthorizationPartialState> = intent(AuthorizationView::resumeIntent)
            .switchMap { interactor.checkSynchronized() }

        // Mapped locally with no interactor call. The four map-based intents always yield exactly
        // one fixed state per view event.
        val intentLogOutScreen: Observable<AuthorizationPartialState> = intent(AuthorizationView::logOutScreen)
            .map { AuthorizationPartialState.LogOutScreenLocalAuth }

        val intentSearchUser: Observable<AuthorizationPartialState> = intent(AuthorizationView::searchUser)
            .switchMap { interactor.searchUser(it) }

        val intentChangeUserPassword: Observable<AuthorizationPartialState> = intent(AuthorizationView::tryChangePasswordUser)
            .flatMap(interactor::changePassword)

        val intentCreateUserPassword: Observable<AuthorizationPartialState> = intent(AuthorizationView::tryCreatePasswordUser)
            .flatMap(interactor::setNewPassword)

        val intentCancelPassword: Observable<AuthorizationPartialState> = intent(AuthorizationView::cancelEditPassword)
            .map { AuthorizationPartialState.CancelChangePassword }

        val intentCancelCreatePassword: Observable<AuthorizationPartialState> = intent(AuthorizationView::cancelCreatePassword)
            .map { AuthorizationPartialState.CancelCreatePassword }

        val intentSelectedWithoutPass: Observable<AuthorizationPartialState> = intent(AuthorizationView::selectedWithoutPassword)
            .map { AuthorizationPartialState.SelectedWithoutPassword }

        // ShowLicenseExpiresDialog stores licenseUserId in the view state. The String the view
        // emits here is passed to signInAfterLicenseDialog as it is.
        val intentLicenseDismiss: Observable<AuthorizationPartialState> = intent(AuthorizationView::logInAfterLicense)
            .flatMap(interactor::signInAfterLicenseDialog)

        val list = listOf(
            intentLoginUser,
            intentFirstListUser,
            intentLogOutScreen,
            intentSearchUser,
            intentChangeUserPassword,
            intentCancelPassword,
            intentCancelCreatePassword,
            intentSelectedWithoutPass,
            checkSynchronizedIntent,
            intentCreateUserPassword,
            intentLicenseDismiss
        )

        // merge does not order or prioritize its sources. Partial states reach the shared stream
        // in the order the interactor and view emit them, whatever their position in the list.
        return Observable.merge(list)
    }

}
