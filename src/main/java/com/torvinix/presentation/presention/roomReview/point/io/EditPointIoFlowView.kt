/*
 * Declares the contract EditPointIoFlowPresenter binds to: render shows each folded
 * EditIoPointFlowViewState, and the three observables deliver save clicks, tab selections and the
 * close request.
 */
package com.torvinix.presentation.presention.roomReview.point.io

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditIoPointFlowViewState
import com.torvinix.presentation.presention.roomReview.point.EditIoPointTab

import io.reactivex.Observable

import kotlin.Unit

interface EditPointIoFlowView : MvpView {

    fun render(state: EditIoPointFlowViewState)

    fun savePointIntent(): Observable<Unit>

    fun tabChangedIntent(): Observable<EditIoPointTab>

    fun closeIntent(): Observable<Unit>

}
