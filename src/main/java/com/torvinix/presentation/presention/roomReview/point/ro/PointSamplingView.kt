/*
 * Declares the sampling view: a one-shot init, text streams for the sample code and pollution
 * depth, dialog and last-edit-time events, and render for the state.
 */
package com.torvinix.presentation.presention.roomReview.point.ro

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.room3d.points.sampling.PointSamplingViewState
import io.reactivex.Observable

interface PointSamplingView : MvpView {

    /**
     * The default single emission starts loading the point's sampling exactly once.
     */
    fun initIntent(): Observable<Unit> = Observable.just(Unit)

    fun codeChangeIntent(): Observable<String>

    fun pollutionDepthChangeIntent(): Observable<String>

    fun hideDialogIntent(): Observable<Unit>

    fun lastEditTimeClicked(): Observable<Unit>

    fun render(state: PointSamplingViewState)

}
