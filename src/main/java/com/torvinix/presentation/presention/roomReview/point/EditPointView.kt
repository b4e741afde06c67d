/*
 * Declares the intents the edit point screen gives its presenter, and the render call for each
 * reduced state; changeFaultValue reports whether the measure or the fault changed.
 */
package com.torvinix.presentation.presention.roomReview.point

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.room3d.points.editStates.EditPointViewState
import com.torvinix.domain.entity.rooms.detail.room3d.points.editStates.ValueType

import io.reactivex.Observable

interface EditPointView : MvpView {

    fun savePointIntent(): Observable<Unit>
    fun render(state: EditPointViewState)
    fun changeFaultValue(): Observable<ValueType>
    fun resetValidation(): Observable<Unit>
    fun cancelAgreement(): Observable<Unit>
    fun tabChangedIntent(): Observable<PointTab>
}
