/*
 * A presenter-driven sign-in screen: clicks, search text and list presses become intent streams,
 * and render applies AuthorizationViewState. The fragment itself keeps the chosen user and which
 * of three panels (sign in, create password, change password) is shown. The intent streams read
 * selectedUser when they fire, so a user must be selected before sign-in or save clicks produce
 * anything.
 */
package com.torvinix.presentation.ui.auth

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import com.jakewharton.rxbinding2.view.clicks
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.entity.auth.ChangePasswordUser
import com.torvinix.domain.entity.auth.InputUserPassword
import com.torvinix.domain.entity.auth.NOT_IN_HISTORY
import com.torvinix.domain.entity.auth.UserAuthInfo
import com.torvinix.domain.entity.auth.state.AuthorizationViewState
import com.torvinix.domain.entity.auth.state.FieldType
import com.torvinix.presentation.R
import com.torvinix.presentation.presention.auth.authorization.AuthorizationPresenter
import com.torvinix.presentation.presention.auth.authorization.AuthorizationView
import com.torvinix.presentation.ui.auth.dialog.LicenseExpiredDialog
import com.torvinix.presentation.ui.base.MviBaseFragment
import com.torvinix.presentation.utils.delegate.CompositeDelegateAdapter
import com.torvinix.presentation.utils.delegate.DelegateAdapter
import com.torvinix.presentation.utils.delegate.UserAction
import com.torvinix.presentation.utils.delegate.pressedItems
import com.torvinix.presentation.view.AuthStatesEditText
import io.reactivex.Observable
import kotlinx.android.synthetic.main.fragment_authorization.*
import kotlinx.android.synthetic.main.item_local_user.view.*

/**
 * Local sign-in: the users of the last synchronization (recent ones first), a search by name, the
 * device password of the chosen user, and setting or changing that password.
 */
class AuthorizationFragment : MviBaseFragment<AuthorizationView, AuthorizationPresenter>(), AuthorizationView {

    override val layoutRes: Int = R.layout.fragment_authorization

    // Created with the fragment, not with the view, so its data survives view recreation and is
    // reattached in onViewCreated.
    private val usersAdapter = CompositeDelegateAdapter.Companion.Builder<UserAuthInfo>()
        .add(LocalUserAdapter())
        .build()

    private val resumeRelay = PublishRelay.create<Unit>()
    private val licenseDismissRelay = PublishRelay.create<String>()
    // Null until a user is pressed; the intent streams drop clicks while it is null.
    private var selectedUser: UserAuthInfo? = null
    // True from a save click until a render shows the user list with no field error.
    private var savingPassword = false
    // The user id whose license dialog has already been opened; empty before the first one.
    private var licenseDialogUserId = ""

    override fun createPresenter(): AuthorizationPresenter =
        scope.getInstance(AuthorizationPresenter::class.java)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        usersRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        usersRecyclerView.adapter = usersAdapter
        changePasswordButton.setOnClickListener { showPanel(changePasswordContainer) }
        showPanel(signInContainer)
    }

    override fun onResume() {
        super.onResume()
        resumeRelay.accept(Unit)
    }

    override fun getUserList(): Observable<Unit> = Observable.just(Unit)

    override fun resumeIntent(): Observable<Unit> = resumeRelay.hide()

    // Nothing on this screen leaves the local sign-in for the admin one.
    override fun logOutScreen(): Observable<Unit> = Observable.never()

    // skipInitialValue leaves out the text present at subscription, so only edits start a search.
    override fun searchUser(): Observable<String> =
        RxTextView.textChanges(searchUserEditText)
            .skipInitialValue()
            .map { it.toString() }

    // Every press selects the user and switches the panel; only presses on users with an empty
    // password are passed on to the presenter.
    override fun selectedWithoutPassword(): Observable<Unit> =
        usersAdapter.actions
            .pressedItems()
            .doOnNext(::selectUser)
            .filter { it.password.isEmpty() }
            .map { Unit }

    // Clicks made before any user is selected are dropped; the password is read at click time.
    override fun tryLogin(): Observable<InputUserPassword> =
        signInButton.clicks()
            .filter { selectedUser != null }
            .map { InputUserPassword(selectedUser!!.id, loginPasswordEditText.text.toString()) }

    override fun tryChangePasswordUser(): Observable<ChangePasswordUser> =
        saveChangePasswordButton.clicks()
            .filter { selectedUser != null }
            .doOnNext { savingPassword = true }
            .map {
                ChangePasswordUser(
                    selectedUser!!.id,
                    oldPasswordEditText.text.toString(),
                    changePasswordEditText.text.toString(),
                    repeatChangePasswordEditText.text.toString()
                )
            }

    // A new password has no old one, so the old-password slot is empty.
    override fun tryCreatePasswordUser(): Observable<ChangePasswordUser> =
        saveNewPasswordButton.clicks()
            .filter { selectedUser != null }
            .doOnNext { savingPassword = true }
            .map {
                ChangePasswordUser(
                    selectedUser!!.id,
                    "",
                    newPasswordEditText.text.toString(),
                    repeatNewPasswordEditText.text.toString()
                )
            }

    override fun cancelEditPassword(): Observable<Unit> =
        cancelChangePasswordButton.clicks().doOnNext { showPanel(signInContainer) }

    override fun cancelCreatePassword(): Observable<Unit> =
        cancelCreatePasswordButton.clicks().doOnNext { showPanel(signInContainer) }

    override fun logInAfterLicense(): Observable<String> = licenseDismissRelay.hide()

    // Example of the ordering below: users with userUseToApp 2, NOT_IN_HISTORY and 0 come out as
    // 0, then 2, then the one not in history. sortedBy is stable, so users not in history keep
    // their incoming order.
    override fun render(viewState: AuthorizationViewState) {
        // Users who signed in recently come first, in the order of their last sign-in.
        val users = viewState.userList.sortedBy { if (it.userUseToApp == NOT_IN_HISTORY) Int.MAX_VALUE else it.userUseToApp }
        // The adapter's data is replaced only when the sorted list differs from what it already
        // holds.
        if (!usersAdapter.dataEquals(users)) usersAdapter.replaceData(users)
        usersProgressBar.isVisible = viewState.isLoading
        noUsersTextView.isVisible = viewState.userList.isEmpty()

        // A saved password comes back with the refreshed user list.
        selectedUser = viewState.userList.firstOrNull { it.id == selectedUser?.id } ?: selectedUser
        // A password save counts as done once the state shows the user list again with no field
        // error; the form then returns to the sign-in panel.
        if (savingPassword && viewState.isUserListVisible && viewState.authElementInfo == null) {
            savingPassword = false
            showPanel(signInContainer)
        }

        // Every field is reset first, so at most one field, the one named by authElementInfo,
        // shows an error.
        passwordFields().values.forEach { it.setNormalState() }
        viewState.authElementInfo?.let { passwordFields()[it.fieldType]?.setErrorState() }

        // The id check stops repeated renders of the same state from stacking more dialogs; on
        // dismissal the dialog reports the id it was opened for.
        if (viewState.isLicenseDialogShown && licenseDialogUserId != viewState.licenseUserId) {
            licenseDialogUserId = viewState.licenseUserId
            LicenseExpiredDialog.newInstance { licenseDismissRelay.accept(viewState.licenseUserId) }
                .show(childFragmentManager, LicenseExpiredDialog::class.java.name)
        }
    }

    // Users without a password go to the create panel and others to sign-in; selectedUser is set
    // first because showPanel reads it.
    private fun selectUser(user: UserAuthInfo) {
        selectedUser = user
        selectedUserTextView.text = user.fullName
        showPanel(if (user.password.isEmpty()) createPasswordContainer else signInContainer)
    }

    // Exactly one container is visible. The change-password button needs the sign-in panel and a
    // selected user with a non-empty password.
    private fun showPanel(panel: View) {
        listOf(signInContainer, createPasswordContainer, changePasswordContainer)
            .forEach { it.isVisible = it == panel }
        changePasswordButton.isVisible = panel == signInContainer && selectedUser?.password?.isNotEmpty() == true
    }

    // Maps a field type named in the state to its edit text; a field type that is not in this map
    // gets no error mark.
    private fun passwordFields(): Map<FieldType, AuthStatesEditText> = mapOf(
        FieldType.LOGIN_PASSWORD to loginPasswordEditText,
        FieldType.NEW_PASSWORD to newPasswordEditText,
        FieldType.REPEAT_NEW_PASSWORD to repeatNewPasswordEditText,
        FieldType.OLD_PASSWORD to oldPasswordEditText,
        FieldType.CHANGE_PASSWORD to changePasswordEditText,
        FieldType.REPEAT_CHANGE_PASSWORD to repeatChangePasswordEditText
    )

    private class LocalUserAdapter : DelegateAdapter<UserAuthInfo>() {

        private val pressed = PublishRelay.create<UserAction<UserAuthInfo>>()

        override val action: Observable<UserAction<UserAuthInfo>> get() = pressed.hide()

        override fun isForViewType(items: List<Any?>, position: Int): Boolean =
            items[position] is UserAuthInfo

        override fun getLayoutId(): Int = R.layout.item_local_user

        override fun onBind(item: UserAuthInfo, holder: DelegateViewHolder) {
            holder.itemView.apply {
                userFullNameTextView.text = item.fullName
                userShortNameTextView.text = item.initialSurname
                userBlockedTextView.isVisible = item.blockedUser
                // The listener is set on every bind, so a recycled row reports the item it
                // currently shows.
                setOnClickListener { pressed.accept(UserAction.ItemPressed(item)) }
            }
        }
    }
}
