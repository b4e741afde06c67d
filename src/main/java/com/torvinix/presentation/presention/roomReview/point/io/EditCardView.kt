/*
 * Declares the contract EditCardPresenter binds to: render draws each folded EditCardViewState,
 * and the observables emit edited attribute key and value pairs, save clicks and delete clicks.
 */
package com.torvinix.presentation.presention.roomReview.point.io

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.common.BuilderValue
import com.torvinix.domain.entity.rooms.EditCardViewState

import io.reactivex.Observable

import kotlin.Pair
import kotlin.Unit

interface EditCardView : MvpView {

    fun render(state: EditCardViewState)

    fun attributesChangedIntent(): Observable<Pair<String, BuilderValue>>

    fun saveCard(): Observable<Unit>

    fun deleteCardIntent(): Observable<Unit>
}
