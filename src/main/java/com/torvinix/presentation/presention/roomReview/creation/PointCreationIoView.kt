/*
 * Declares the screen contract for point creation: each method returns a stream of user input that
 * the presenter subscribes to, and render receives each reduced state.
 */
package com.torvinix.presentation.presention.roomReview.creation

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointCreationIoViewState
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointType
import io.reactivex.Observable

interface PointCreationIoView : MvpView {
    fun closeIntent(): Observable<Unit>
    fun savePoint(): Observable<Unit>
    fun xCoordinateChanges(): Observable<Int>
    fun yCoordinateChanges(): Observable<Int>
    /**
     * Emits raw text; the presenter parses it into an integer height.
     */
    fun heightChanges(): Observable<String>
    fun commentaryChanges(): Observable<String>
    fun pointTypeChanges(): Observable<PointType>
    fun render(state: PointCreationIoViewState)
}
