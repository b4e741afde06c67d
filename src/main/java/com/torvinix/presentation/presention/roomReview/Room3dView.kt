/*
 * This contract defines the 3D room screen: the presenter subscribes to its streams of user
 * actions and lifecycle triggers and pushes each new Room3dViewState to render.
 */
package com.torvinix.presentation.presention.roomReview

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.room3d.Room3dViewState
import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.FakePoint

import io.reactivex.Observable

interface Room3dView : MvpView {

    /**
     * By default this emits a single Unit at subscription and then completes, so the initial load
     * fires once unless an implementer overrides it.
     */
    fun initIntent(): Observable<Unit> = Observable.just(Unit)

    fun pickFakePoint(): Observable<FakePoint>

    fun loadPoints(): Observable<Float>

    fun pointsSizeChangedIntent(): Observable<Unit>

    fun pointsSet(): Observable<Unit>

    fun pointSizePanelOpenedIntent(): Observable<Unit>

    fun closeIntent(): Observable<Unit>

    fun closeConfirmation(): Observable<Boolean>

    fun closeAndChangePreoStatusIntent(): Observable<Boolean>

    fun pointChosen(): Observable<String>

    fun toastCannotPickIntent(): Observable<Unit>

    fun render(state: Room3dViewState)

    fun showProgressWhenCEEParseJsonFile(): Observable<Boolean>
}
