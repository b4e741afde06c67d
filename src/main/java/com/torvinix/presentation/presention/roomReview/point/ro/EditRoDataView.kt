/*
 * Declares the type-picker view: a one-shot init stream, a stream of chosen MeasureType values,
 * and render for the resulting state.
 */
package com.torvinix.presentation.presention.roomReview.point.ro

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.EditRoDataViewState
import com.torvinix.domain.entity.rooms.detail.room3d.points.editRo.MeasureType
import io.reactivex.Observable

interface EditRoDataView : MvpView {

    /**
     * A single default emission triggers the initial lookup of the last measure type.
     */
    fun initIntent(): Observable<Unit> = Observable.just(Unit)

    fun selectTypeIntent(): Observable<MeasureType>

    fun render(state: EditRoDataViewState)
}
