/*
 * Loads one Task, found by both its id and its task class id.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.tasks.detail.Task
import io.reactivex.Observable

/**
 * Details of one task.
 */
interface TaskInformationRepository {
    fun getTask(taskId: String, taskClassId: String): Observable<Task>
}
