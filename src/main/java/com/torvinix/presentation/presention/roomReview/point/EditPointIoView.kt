/*
 * Declares the inputs the presenter turns into partial states and render, which receives each
 * reduced state.
 */
package com.torvinix.presentation.presention.roomReview.point

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointType
import com.torvinix.domain.entity.rooms.detail.room3d.points.editIo.EditIoPointViewState

import io.reactivex.Observable

import kotlin.Unit

interface EditPointIoView : MvpView {
    // Intents
    fun initialLoad(): Observable<Unit> = Observable.just(Unit)

    fun heightChanges(): Observable<String>

    fun xChanges(): Observable<Int>

    fun yChanges(): Observable<Int>

    fun commentChanges(): Observable<String>

    fun typeChanges(): Observable<PointType>

    fun showElement(): Observable<Unit>

    // Render
    fun render(state: EditIoPointViewState)
}
