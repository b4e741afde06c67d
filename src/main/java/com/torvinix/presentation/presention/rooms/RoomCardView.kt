/*
 * Declares what the room card view must do: render RoomCardViewState and emit card selection,
 * attribute edits, save, last-card edit and resume events, which RoomCardPresenter consumes.
 */
package com.torvinix.presentation.presention.rooms

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.CardShort
import com.torvinix.domain.entity.common.BuilderValue
import com.torvinix.domain.entity.rooms.RoomCardViewState
import io.reactivex.Observable

interface RoomCardView : MvpView {

    fun render(state: RoomCardViewState)

    fun selectCardIntent(): Observable<CardShort>

    /**
     * Each key and value pair is added to the state's attributeMap and replaces any earlier value
     * under the same key.
     */
    fun attributesChangedIntent(): Observable<Pair<String, BuilderValue>>

    fun saveCard(): Observable<Unit>

    fun lastCardEditIntent(): Observable<Unit>

    fun resumeIntent(): Observable<Unit>

}
