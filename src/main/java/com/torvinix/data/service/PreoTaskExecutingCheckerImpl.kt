/*
 * Reports whether the user is running a PREO task. The answer is true if the current survey type
 * filter contains the PREO entity UUID, and otherwise it comes from the task context's type. The
 * work runs on the IO scheduler and results arrive on the UI scheduler.
 */
package com.torvinix.data.service

import com.torvinix.data.service.tasks.TaskContext
import com.torvinix.data.service.tasks.TaskType
import com.torvinix.data.service.uuids.PREO_TASK_ENTITY_UUID
import com.torvinix.domain.repository.PreoTaskExecutingChecker
import com.torvinix.domain.repository.SurveyTypeFilterProvider
import com.torvinix.domain.system.SchedulersProvider

import io.reactivex.Observable

import javax.inject.Inject

class PreoTaskExecutingCheckerImpl @Inject constructor(
        private val surveyTypeFilterProvider: SurveyTypeFilterProvider,
        private val taskContext: TaskContext,
        private val schedulers: SchedulersProvider
) : PreoTaskExecutingChecker {

    override fun userExecutePreoTask(): Observable<Boolean> =
        surveyTypeFilterProvider.getType()
            .map { it -> it.types.contains(PREO_TASK_ENTITY_UUID) }
            .filter { it -> it }
            .switchIfEmpty(taskContext.getTaskType()
                .map { type -> type == TaskType.PREO }
            ).toObservable()
            .subscribeOn(schedulers.io())
            .observeOn(schedulers.ui())
}
