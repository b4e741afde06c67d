/*
 * Declares the four intent streams the presenter reads and render, which receives every reduced
 * state.
 */
package com.torvinix.presentation.presention.roomReview.point.io

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.CardShort
import com.torvinix.domain.entity.common.BuilderValue
import com.torvinix.domain.entity.rooms.PointCardViewState
import io.reactivex.Observable

interface PointCardView : MvpView {

    fun selectCardIntent(): Observable<CardShort>

    fun attributesChangedIntent(): Observable<Pair<String, BuilderValue>>

    fun lastCardEditIntent(): Observable<Unit>

    /**
     * Emits true when the last card was edited and false when the dialog is dismissed without a
     * change.
     */
    fun lastCardChanged(): Observable<Boolean>

    fun render(viewState: PointCardViewState)
}
