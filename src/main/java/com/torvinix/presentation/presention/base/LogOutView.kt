/*
 * Exposes the popup button taps that LogOutPresenter subscribes to and acts on.
 */
package com.torvinix.presentation.presention.base

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.presentation.ui.popup.PopupButtonType
import io.reactivex.Observable

interface LogOutView : MvpView {
    fun popupAction(): Observable<PopupButtonType>
}
