/*
 * View contract for the edit dialog presenter, which only calls render with the reduced state.
 */
package com.torvinix.presentation.presention.roomReview.point.ro.edit

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.room3d.points.editMeasure.EditMeasureInPointViewState

interface EditMeasureInPointView : MvpView {

    fun render(state: EditMeasureInPointViewState)
}
