/*
 * Declares what the presenter reads from and pushes to the screen: render receives each view
 * state, and the intent streams carry typed fault text, enabled toggles, cancel, save and a
 * Boolean final-save choice.
 */
package com.torvinix.presentation.presention.roomReview.point

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.room3d.points.DefaultMeasureFaultViewState
import io.reactivex.Observable

interface DefaultMeasureFaultView : MvpView {
    fun render(state: DefaultMeasureFaultViewState)
    fun initIntent(): Observable<Unit> = Observable.just(Unit)
    fun defaultAlphaFaultIntent():Observable<String>
    fun defaultMedFaultIntent():Observable<String>
    fun defaultBettaFaultIntent():Observable<String>

    fun defaultAlphaFaultEnabledIntent():Observable<Boolean>
    fun defaultMedFaultEnabledIntent():Observable<Boolean>
    fun defaultBettaFaultEnabledIntent():Observable<Boolean>

    fun cancel():Observable<Unit>
    fun save():Observable<Unit>
    fun finalSaveIntent():Observable<Boolean>
}
