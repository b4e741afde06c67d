/*
 * Declares the room flow screen's contract with its presenter: the presenter listens to
 * initialIntent and popupAction and pushes states back through render.
 */
package com.torvinix.presentation.presention.rooms.description.flow

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.RoomFlowViewState
import com.torvinix.presentation.ui.popup.PopupButtonType
import io.reactivex.Observable

/**
 * View representing room flow.
 */
interface RoomFlowView : MvpView {

    /**
     * Emits a single Unit by default, so the opened room is saved once per subscription unless an
     * implementation overrides this.
     */
    fun initialIntent(): Observable<Unit> = Observable.just(Unit)

    fun render(state: RoomFlowViewState)

    fun popupAction(): Observable<PopupButtonType>
}
