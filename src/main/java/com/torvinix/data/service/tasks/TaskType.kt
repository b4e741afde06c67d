/*
 * Lists the kinds of task, plus one value for a non-task.
 */
package com.torvinix.data.service.tasks

enum class TaskType {
    IO,
    RO,
    PREO,
    NOT_TASK
}
