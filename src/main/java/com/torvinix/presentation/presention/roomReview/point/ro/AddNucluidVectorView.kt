/*
 * Declares the contract between the add-nucleus screen and its presenter. The screen exposes
 * search, selection, deletion, contribution-percent edits and save, cancel and add as event
 * streams, and the presenter pushes a complete AddNucluidViewState back through render.
 */
package com.torvinix.presentation.presention.roomReview.point.ro

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.room3d.points.Nucluid
import com.torvinix.domain.entity.rooms.detail.room3d.points.VectorNucluidItem
import com.torvinix.domain.entity.rooms.detail.room3d.points.nucluid.AddNucluidViewState
import io.reactivex.Observable

interface AddNucluidVectorView : MvpView {

    /**
     * By default this emits a single Unit and completes, so the initial load runs once unless an
     * implementation overrides it.
     */
    fun initIntent(): Observable<Unit> = Observable.just(Unit)

    fun searchIntent(): Observable<String>

    fun selectNucluidIntent(): Observable<Nucluid>

    fun deleteNucluidIntent(): Observable<VectorNucluidItem>

    fun nucluidContributionPercentChangeIntent(): Observable<VectorNucluidItem>

    fun saveIntent(): Observable<Unit>

    fun cancelIntent(): Observable<Unit>

    fun addNucluidIntent(): Observable<Unit>

    fun render(state: AddNucluidViewState)
}
