/*
 * Declares the observable intents of a point search screen and render for the resulting
 * SearchPointViewState. Points are picked and searched by text, edited or deleted as
 * EditablePoint, and a measure edit comes as a pair of strings. Save, cancel, resume and show or
 * hide carry no data.
 */
package com.torvinix.presentation.presention.roomReview.point

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditablePoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.search.SearchPointViewState
import com.torvinix.domain.event.PointCreatingChannel

import io.reactivex.Observable

interface PointSearchView : MvpView {
    fun selectPointIntent(): Observable<String>
    fun searchIntent(): Observable<String>
    fun editPointIntent(): Observable<EditablePoint>
    fun deleteIntent(): Observable<EditablePoint>
    fun editMeasureIntent(): Observable<Pair<String, String>>
    fun saveMeasuresIntent(): Observable<Unit>
    fun cancelMeasuresIntent(): Observable<Unit>
    fun resumeIntent(): Observable<Unit>
    fun showOrHideIntent(): Observable<Unit>
    fun render(state: SearchPointViewState)
    fun createPointIntent(): Observable<PointCreatingChannel.NewPoint>
}
