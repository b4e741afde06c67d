/*
 * Declares the inputs a point-attribute edit screen emits and the render callback; the presenter
 * subscribes to these intents and calls render with each new distinct state.
 */
package com.torvinix.presentation.presention.roomReview.point.common

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.room3d.creation.MeasureType
import com.torvinix.domain.entity.rooms.detail.room3d.points.PointType
import com.torvinix.domain.entity.rooms.detail.room3d.points.common.EditCommonPointViewState
import io.reactivex.Observable

interface EditCommonPointAttributesView : MvpView {
    fun initIntent(): Observable<Unit> = Observable.just(Unit)

    fun typeChangesIntent(): Observable<PointType>

    /**
     * Raw text, converted to a number in the presenter with toIntOrNull.
     */
    fun heightChangesIntent(): Observable<String>

    fun measureTypeChangesIntent(): Observable<MeasureType>

    fun xChangesIntent(): Observable<Int>

    fun yChangesIntent(): Observable<Int>

    fun commentChangesIntent(): Observable<String>

    fun showElementIntent(): Observable<Unit>

    fun render(state: EditCommonPointViewState)
}
