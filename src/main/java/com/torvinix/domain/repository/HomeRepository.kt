/*
 * Feeds the home screen with task statistics and the latest tasks, and changes the global filter.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.home.HomeViewState
import com.torvinix.domain.entity.home.LatestTask
import com.torvinix.domain.entity.tasks.list.GlobalFilterType
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Data of the home screen.
 */
interface HomeRepository {
    fun getTasksStatistics(): Observable<HomeViewState.TasksStatistics>

    /**
     * Completes without a value, so any updated statistics or tasks come from the other streams.
     */
    fun changeGlobalFilter(globalFilterType: GlobalFilterType): Completable

    fun getTasks(): Observable<List<LatestTask>>
}
