/*
 * View contract for the rooms list. render receives the reduced RoomsListViewState, and the other
 * methods expose user intents as Observable streams.
 */
package com.torvinix.presentation.presention.rooms.list

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.list.Building
import com.torvinix.domain.entity.rooms.list.RoomListElement
import com.torvinix.domain.entity.rooms.list.RoomsListViewState
import io.reactivex.Observable

interface RoomsListView : MvpView {

    fun render(state: RoomsListViewState)

    /**
     * The default emits once, so buildings are requested a single time per subscription.
     */
    fun initialLoad(): Observable<Unit> = Observable.just(Unit)

    fun buildingChosen(): Observable<Building>

    fun roomChosen(): Observable<RoomListElement>

    fun loading(): Observable<Boolean>

    fun reloadRoom(): Observable<RoomListElement>

    fun searchRoom(): Observable<String>
}
