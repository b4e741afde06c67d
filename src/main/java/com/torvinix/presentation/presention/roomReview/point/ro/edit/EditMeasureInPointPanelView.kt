/*
 * Panel view contract: render receives the reduced state, and deleteAgreement emits each time the
 * user confirms deleting the measure.
 */
package com.torvinix.presentation.presention.roomReview.point.ro.edit

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.room3d.points.editMeasure.EditMeasureInPointViewState
import io.reactivex.Observable

interface EditMeasureInPointPanelView : MvpView {

    fun render(state: EditMeasureInPointViewState)

    fun deleteAgreement(): Observable<Unit>
}
