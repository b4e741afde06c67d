/*
 * Contract for the home screen: it renders HomeViewState and exposes initial-load, room-tap and
 * loading-indicator streams that HomePresenter merges.
 */
package com.torvinix.presentation.presention.home

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.home.HomeViewState
import com.torvinix.domain.entity.rooms.list.RoomListElement
import io.reactivex.Observable

interface HomeView : MvpView {
    fun render(state: HomeViewState)
    fun initialLoad(): Observable<Unit>
    fun roomClicked(): Observable<RoomListElement>
    fun showLoadingIntent(): Observable<Boolean>
}
