/*
 * Partial updates of the task list screen, each subclass carrying one changed piece. Loading
 * toggles progress, Error carries a failure, and the rest bring the task list, one task, filter
 * types, a preselected type or the equipment list.
 */
package com.torvinix.domain.entity.tasks.list

sealed class TasksPartialState {
    data class Loading(val loading: Boolean) : TasksPartialState()
    data class Error(val error: Throwable) : TasksPartialState()
    data class Tasks(val tasks: List<TaskListElement>) : TasksPartialState()
    data class Task(val task: TaskListElement) : TasksPartialState()
    data class ReloadedTask(val task: TaskListElement) : TasksPartialState()
    data class Types(val types: List<GlobalFilterType>) : TasksPartialState()
    data class TaskTypePreselected(val globalFilterType: GlobalFilterType) : TasksPartialState()
    data class Equipments(val equipments: List<EquipmentType>) : TasksPartialState()

    /**
     * Returns the same instance unchanged, typed as the base class.
     */
    fun partial(): TasksPartialState {
        /**
         * Needed because RxJava streams are invariant in their element type, so a stream built
         * from a subclass would not fit a stream of TasksPartialState.
         */
        return this
    }
}
