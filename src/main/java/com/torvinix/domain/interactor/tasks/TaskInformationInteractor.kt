/*
 * Loads one task by its two ids and turns the result into partial states for the task detail
 * screen: Loading(true), then TaskLoaded for each emitted task or Error for a failure, then
 * Loading(false).
 */
package com.torvinix.domain.interactor.tasks

import com.torvinix.domain.entity.tasks.detail.Task
import com.torvinix.domain.entity.tasks.detail.TaskInformationPartialState
import com.torvinix.domain.repository.TaskInformationRepository

import io.reactivex.Observable
import io.reactivex.Single

import javax.inject.Inject

/**
 * Emitting an Error item ends the source normally, so the trailing Loading(false) follows both
 * success and failure.
 */
class TaskInformationInteractor @Inject constructor(private val repository: TaskInformationRepository) {

    /**
     * Get the [Task] by the [taskId] and the [taskClassId]
     */
    fun getTask(taskId: String, taskClassId: String): Observable<TaskInformationPartialState> =
        repository.getTask(taskId, taskClassId)
            .map<TaskInformationPartialState> { TaskInformationPartialState.TaskLoaded(it).partial() }
            .startWith(TaskInformationPartialState.Loading(true))
            .onErrorReturn { TaskInformationPartialState.Error(it) }
            .concatWith(Single.just(TaskInformationPartialState.Loading(false)))
}
