/*
 * A task card of the list together with its completion state. The state's value gives the sort
 * order, and taskInfo regroups uuid, name and type.
 */
package com.torvinix.domain.entity.tasks.list

import com.torvinix.domain.entity.common.TaskClass
import com.torvinix.domain.entity.common.TaskInfo

/**
 * A task card of the task list. progress is the completion percent, executors holds the ids of the
 * users the task is given to, and endedByPlan is true once the planned end date has passed.
 */
data class TaskListElement(
    val uuid: String,
    val type: TaskClass,
    val name: String,
    val progress: Int,
    val executors: List<String>,
    val state: Completion,
    val endedByPlan: Boolean
) {

    /**
     * Built anew from the current fields on each read, so it always matches them.
     */
    val taskInfo: TaskInfo
        get() = TaskInfo(uuid, name, type)

    /**
     * value orders the list: tasks in work first, completed and undefined ones last.
     */
    enum class Completion(val value: Int) {
        // Sorting ascending by value puts IN_WORK (0) before GIVEN (1), and both before COMPLETED
        // (3).
        IN_WORK(0),
        GIVEN(1),
        NOT_GIVEN(2),
        COMPLETED(3),
        NOT_DEFINED(4)
    }
}
