/*
 * Each subclass is one incremental update for the home state: a chosen room, the latest tasks,
 * statistics, one of three loading flags, or an error. Callers can switch exhaustively over these
 * because the class is sealed.
 */
package com.torvinix.domain.entity.home

import com.torvinix.domain.entity.rooms.list.RoomListElement

/**
 * Each subclass builds logMessage from its own fields at construction. Only toString reads it.
 */
sealed class HomePartialState(private val logMessage: String) {
    /**
     * Returns this typed as the base class, so a subclass value can stand where a HomePartialState
     * is expected.
     */
    fun partial(): HomePartialState {
        return this
    }

    data class RoomChosen(val room: RoomListElement):HomePartialState("RoomChosen $room")
    data class LatestTasks(val tasks: List<LatestTask>):HomePartialState("LatestTasks $tasks")
    data class Statistics(val statistics: HomeViewState.TasksStatistics):HomePartialState("Statistics $statistics")
    /**
     * ListLoading and StatisticsLoading mirror HomeViewState's two flags, but Loading has no
     * matching field there.
     */
    data class StatisticsLoading(val loading: Boolean):HomePartialState("StatisticsLoading $loading")
    data class ListLoading(val loading: Boolean):HomePartialState("ListLoading $loading")
    data class Loading(val loading: Boolean):HomePartialState("Loading: $loading")
    data class Error(val error: Throwable) : HomePartialState("Error $error")

    override fun toString(): String {
        return logMessage
    }

}
