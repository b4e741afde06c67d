/*
 * Declares the MVP view contract for the room explication screen. It has one render sink for
 * RoomExplicationViewState and a set of Observable intent streams covering closing, point
 * placement and sizing, confirmation and point picking, which a presenter can consume.
 */
package com.torvinix.presentation.presention.rooms.explication

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.drawing.ExplicationParams
import com.torvinix.domain.entity.rooms.detail.room3d.RoomExplicationViewState
import com.torvinix.domain.entity.rooms.detail.room3d.creation.CreatedPoint
import io.reactivex.Observable

interface RoomExplicationView : MvpView {

    fun render(state: RoomExplicationViewState)

    /**
     * The default emits a single Unit and completes, so an implementation that does not override
     * it signals initialization once per subscription.
     */
    fun initIntent(): Observable<Unit> = Observable.just(Unit)

    fun showProgressInit3d(): Observable<Boolean>

    fun flowNotified(): Observable<ExplicationParams>

    fun closeIntent(): Observable<Unit>

    fun pointsPlaced(): Observable<Unit>

    fun pointsSizeChangedIntent(): Observable<Unit>

    fun pointSizePanelOpenedIntent(): Observable<Unit>

    fun loadPoints(): Observable<Float>

    fun closeAndChangePreoStatusIntent(): Observable<Boolean>

    fun closeConfirmation(): Observable<Boolean>

    fun newPointCoordinates(): Observable<CreatedPoint>

    fun pointChosen(): Observable<String>

    fun toastCannotPickIntent(): Observable<Unit>

    fun hasLinkForExplicationIntent(): Observable<Boolean>
}
