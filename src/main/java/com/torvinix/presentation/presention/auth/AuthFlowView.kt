/*
 * Declares the view's two event streams: popup menu button clicks and Wi-Fi log callbacks, both
 * consumed by AuthFlowPresenter.
 */
package com.torvinix.presentation.presention.auth

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.presentation.ui.popup.LogCallback
import com.torvinix.presentation.ui.popup.PopupButtonType

import io.reactivex.Observable

interface AuthFlowView : MvpView {
    fun clickMenuEvent(): Observable<PopupButtonType>
    fun logEvent(): Observable<LogCallback>
}
