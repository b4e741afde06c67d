/*
 * Declares the event streams the auth screen feeds to its presenter and the render callback that
 * receives each reduced AuthViewState.
 */
package com.torvinix.presentation.presention.auth

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.auth.state.AuthViewState
import com.torvinix.domain.event.SyncEventClick
import com.torvinix.domain.interactor.auth.EndpointAuthProtectedScreen
import io.reactivex.Observable

interface AuthView : MvpView {
    fun login(): Observable<String>
    fun password(): Observable<String>
    /**
     * The default emits a single Unit, so a view that does not override it still starts the
     * endpoint lookup.
     */
    fun init(): Observable<Unit> = Observable.just(Unit)
    fun signIn(): Observable<EndpointAuthProtectedScreen>
    fun doneKeyboardSignIn(): Observable<EndpointAuthProtectedScreen>
    fun cancelScreen(): Observable<Unit>
    fun requiredSync(): Observable<SyncEventClick>
    fun render(viewState: AuthViewState)
    fun closeIntent(): Observable<Unit>
    fun registrationIntent(): Observable<String>
    fun cancelRegistrationIntent(): Observable<Unit>
}
