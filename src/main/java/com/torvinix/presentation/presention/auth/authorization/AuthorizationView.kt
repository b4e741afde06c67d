/*
 * Declares what the authorization screen must expose: one Observable per user intent, which the
 * presenter subscribes to and turns into partial states, and render, which receives each reduced
 * state.
 */
package com.torvinix.presentation.presention.auth.authorization

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.auth.ChangePasswordUser
import com.torvinix.domain.entity.auth.InputUserPassword
import com.torvinix.domain.entity.auth.state.AuthorizationViewState
import io.reactivex.Observable

interface AuthorizationView : MvpView {

    /**
     * Unit intents carry no data. Each emission makes the presenter start the matching action
     * again.
     */
    fun getUserList(): Observable<Unit>

    fun tryLogin(): Observable<InputUserPassword>

    fun resumeIntent(): Observable<Unit>

    fun logOutScreen(): Observable<Unit>

    fun searchUser(): Observable<String>

    fun tryChangePasswordUser(): Observable<ChangePasswordUser>

    fun tryCreatePasswordUser(): Observable<ChangePasswordUser>

    fun cancelEditPassword(): Observable<Unit>

    fun cancelCreatePassword(): Observable<Unit>

    fun selectedWithoutPassword(): Observable<Unit>

    fun logInAfterLicense(): Observable<String> // On dismiss dialog

    /**
     * Called once for the initial empty-list state and then once for every partial state the
     * presenter reduces.
     */
    fun render(viewState: AuthorizationViewState)
}
