/*
 * Contract AppPresenter drives: restore, refresh, start-up Wi-Fi and flashlight intent streams,
 * plus rendering each state.
 */
package com.torvinix.presentation.presention.app

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.app.AppViewState
import com.torvinix.presentation.ui.popup.LogCallback
import io.reactivex.Observable

interface AppView : MvpView {

	fun restore(): Observable<Unit>
	fun refresh(): Observable<Unit>
	fun render(state: AppViewState)
	fun wifiAtStartApp(): Observable<LogCallback>
	fun autoDisableFlashlight(): Observable<Unit>
}
