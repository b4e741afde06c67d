/*
 * Declares what the nucluid vector edit view must do: render EditNucluidViewState and emit
 * observables for cancel, nucluid selection, adding, deleting, changing a contribution percent,
 * search text and save.
 */
package com.torvinix.presentation.presention.roomReview.point.ro.edit

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.room3d.points.Nucluid
import com.torvinix.domain.entity.rooms.detail.room3d.points.VectorNucluidItem
import com.torvinix.domain.entity.rooms.detail.room3d.points.nucluid.EditNucluidViewState
import io.reactivex.Observable

interface EditNucluidVectorView : MvpView {

    fun render(state: EditNucluidViewState)

    /**
     * By default this emits a single Unit right away, so a view that does not override it still
     * sends one init event.
     */
    fun initIntent(): Observable<Unit> = Observable.just(Unit)

    fun cancelIntent(): Observable<Unit>

    fun selectNucluidIntent(): Observable<Nucluid>

    fun addNucluidIntent(): Observable<Unit>

    fun deleteNucluidIntent(): Observable<VectorNucluidItem>

    fun nucluidContributionPercentChangeIntent(): Observable<VectorNucluidItem>

    fun searchIntent(): Observable<String>

    fun saveIntent(): Observable<Unit>
}
