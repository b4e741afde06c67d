/*
 * Contract the swab presenter binds to: render takes each reduced state and the other methods
 * supply user events. initIntent emits once by default, so the initial swab load fires on binding
 * unless overridden.
 */
package com.torvinix.presentation.presention.roomReview.point.ro

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.room3d.points.SwabType
import com.torvinix.domain.entity.rooms.detail.room3d.points.swab.PointSwabViewState
import io.reactivex.Observable

interface PointSwabView : MvpView {

    fun render(state: PointSwabViewState)

    fun initIntent(): Observable<Unit> = Observable.just(Unit)

    fun codeChangeIntent(): Observable<String>

    fun typeChangeIntent(): Observable<SwabType>

    fun lastEditTimeClicked(): Observable<Unit>

    fun hideDialogIntent(): Observable<Unit>
}
