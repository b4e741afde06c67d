/*
 * Loads filter types, equipment types and the task list for the list screen, and reloads one
 * task's progress.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.tasks.list.EquipmentType
import com.torvinix.domain.entity.tasks.list.GlobalFilterType
import com.torvinix.domain.entity.tasks.list.TaskListElement
import io.reactivex.Observable

/**
 * Tasks of the list screen.
 */
interface TaskListRepository {
    fun reloadTaskProgress(task: TaskListElement): Observable<TaskListElement>

    fun loadTypes(): Observable<List<GlobalFilterType>>

    fun loadEquipments(): Observable<List<EquipmentType>>

    /**
     * Synchronous, returning the user id directly rather than as a stream.
     */
    fun getCurrentUserId(): String

    /**
     * [types] are the task entity ids of the selected filter.
     */
    fun getTasksList(types: List<String>, search: String, equipment: EquipmentType): Observable<List<TaskListElement>>
}
