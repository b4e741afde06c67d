/*
 * Declares what the swab or sampling measure edit view must do: render its view state and emit
 * delete-agreement and save events as observables.
 */
package com.torvinix.presentation.presention.roomReview.point.ro.edit

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.room3d.points.editMeasure.EditMeasureSwabOrSamplingViewState
import io.reactivex.Observable

interface EditMeasureSwabOrSamplingView : MvpView {
    fun render(state: EditMeasureSwabOrSamplingViewState)

    fun deleteAgreement(): Observable<Unit>

    fun saveIntent(): Observable<Unit>
}
