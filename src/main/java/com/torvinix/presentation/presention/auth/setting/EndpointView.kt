/*
 * Declares the view side of the endpoint screen: a render method for the combined state and one
 * observable per user action, each bound as an intent by the presenter.
 */
package com.torvinix.presentation.presention.auth.setting

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.auth.state.setting.SettingConnectionViewState
import io.reactivex.Observable
import kotlin.Unit

interface EndpointView : MvpView {

    fun render(viewState: SettingConnectionViewState)

    fun cancelNextToScreen(): Observable<Unit>

    fun getLastEndpoint(): Observable<Unit>

    fun getListAboveSavedEndpoint(): Observable<Unit>

    /**
     * Emits the typed URL, which the presenter validates synchronously on each emission.
     */
    fun validationInputEndpoint(): Observable<String>

    fun selectSavedEndpoint(): Observable<String>

    fun saveNewEndpoint(): Observable<String>

    fun initVisibleStartButton(): Observable<Unit>

    fun hasBeenSynchronized(): Observable<Unit>
}
