/*
 * Declares the screen's inputs as streams the presenter merges into actions, and render as the
 * single output that receives each new view state.
 */
package com.torvinix.presentation.presention.tasks.detail

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.list.Building
import com.torvinix.domain.entity.rooms.list.RoomListElement
import com.torvinix.domain.entity.tasks.detail.TaskRoomsListViewState
import io.reactivex.Observable
import kotlin.Unit

interface TaskRoomsListView : MvpView {

    /**
     * Emits once by default, so initialization starts when intents are bound, without the view
     * supplying a trigger.
     */
    fun initialLoad(): Observable<Unit> = Observable.just(Unit)

    fun loadProgress(): Observable<Unit>

    fun buildingChosen(): Observable<Building>

    fun reloadRoom(): Observable<RoomListElement>

    fun searchRoom(): Observable<String>

    fun loading(): Observable<Boolean>

    fun roomChosen(): Observable<RoomListElement>

    fun render(state: TaskRoomsListViewState)
}
