/*
 * Defines the point-creation screen's contract: each method exposes one stream of user input that
 * the presenter maps to partial states, and render receives every reduced state.
 */
package com.torvinix.presentation.presention.roomReview.creation

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.room3d.creation.MeasureType
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointCreationRoViewState
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointType

import io.reactivex.Observable

interface PointCreationRoView : MvpView {

    fun xCoordinateChanges(): Observable<Int>

    fun yCoordinateChanges(): Observable<Int>

    /**
     * Height arrives as raw text and is parsed by the presenter.
     */
    fun heightChanges(): Observable<String>

    fun commentaryChanges(): Observable<String>

    fun pointTypeChanges(): Observable<PointType>

    fun measureInPlanChanges(): Observable<MeasureType>

    fun closeIntent(): Observable<Unit>

    fun savePoint(): Observable<Unit>

    fun render(state: PointCreationRoViewState)

}
