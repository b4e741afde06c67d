/*
 * Builds the home screen's stream of partial states. loadData merges two independent loads, tasks
 * and statistics, so their states may interleave. roomChosen first applies the room's global
 * filter in the repository and only then emits the chosen room.
 */
package com.torvinix.domain.interactor.home

import com.torvinix.domain.entity.home.HomePartialState
import com.torvinix.domain.entity.rooms.list.RoomListElement
import com.torvinix.domain.repository.HomeRepository
import io.reactivex.Observable
import io.reactivex.Single
import javax.inject.Inject

class HomeInteractor @Inject constructor(
    private val repository: HomeRepository
) {

    fun loadData(): Observable<HomePartialState> =
            Observable.merge(loadTasks(), loadStatistics())

    fun roomChosen(room: RoomListElement): Observable<HomePartialState> =
            repository.changeGlobalFilter(room.globalFilterType)
                    .andThen(Observable.just(HomePartialState.RoomChosen(room).partial()))

    /**
     * Emits ListLoading(true) first, then the tasks. A failure is turned into a single Error,
     * which ends the source normally, so ListLoading(false) still follows after either completion
     * or failure.
     */
    private fun loadTasks(): Observable<HomePartialState> =
            repository.getTasks()
                    .map { HomePartialState.LatestTasks(it).partial() }
                    .startWith(HomePartialState.ListLoading(true))
                    .onErrorReturn { HomePartialState.Error(it) }
                    .concatWith(Single.just(HomePartialState.ListLoading(false)))

    private fun loadStatistics(): Observable<HomePartialState> =
            repository.getTasksStatistics()
                    .map { HomePartialState.Statistics(it).partial() }
                    .startWith(HomePartialState.StatisticsLoading(true))
                    .onErrorReturn { HomePartialState.Error(it) }
                    .concatWith(Single.just(HomePartialState.StatisticsLoading(false)))

}
