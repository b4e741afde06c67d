/*
 * Declares the point-measurement screen's contract. Text fields for alpha, beta and gamma values,
 * and for their absolute and relative faults, arrive as raw strings. Fault-type switches,
 * last-edit-time clicks, adding a nucleus and closing the dialogs arrive as separate streams. The
 * presenter answers each one through render with a PointMeasureViewState.
 */
package com.torvinix.presentation.presention.roomReview.point.ro

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.room3d.points.measure.FaultType
import com.torvinix.domain.entity.rooms.detail.room3d.points.measure.PointMeasureViewState
import io.reactivex.Observable

interface PointMeasureView : MvpView {

    /**
     * Emits once by default to start loading the measurement.
     */
    fun initMeasure(): Observable<Unit> = Observable.just(Unit)

    fun lastEditTimeClicked(): Observable<Unit>

    fun lastNucluidEditTimeClicked(): Observable<Unit>

    /**
     * Values stay as unparsed text here. Turning them into numbers is left to whoever consumes the
     * stream.
     */
    fun alphaParticleChange(): Observable<String>

    fun betaParticleChange(): Observable<String>

    fun gammaRadiationChange(): Observable<String>

    fun alphaParticleFaultAbsChange(): Observable<String>

    fun alphaParticleFaultRelativeChange(): Observable<String>

    fun betaParticleFaultAbsChange(): Observable<String>

    fun betaParticleFaultRelativeChange(): Observable<String>

    fun gammaRadiationFaultAbsChange(): Observable<String>

    fun gammaRadiationFaultRelativeChange(): Observable<String>

    /**
     * Each of the three radiation kinds has its own fault-type stream, so switching one leaves the
     * others unchanged.
     */
    fun changeFaultTypeAlphaIntent(): Observable<FaultType>

    fun changeFaultTypeBetaIntent(): Observable<FaultType>

    fun changeFaultTypeMedIntent(): Observable<FaultType>

    fun addNucluid(): Observable<Unit>

    /**
     * Each dialog has a separate hide intent, so closing one dialog cannot be mistaken for closing
     * another.
     */
    fun hideDialogIntent(): Observable<Unit>
    fun hideEditNucluidDialogIntent(): Observable<Unit>

    fun hideLastMeasureDialogIntent(): Observable<Unit>


    fun render(state: PointMeasureViewState)
}
