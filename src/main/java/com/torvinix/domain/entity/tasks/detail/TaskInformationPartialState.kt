/*
 * Closed set of task-loading results: a loading flag, a failure or a loaded Task, each handing a
 * text built from its field to the protected constructor.
 */
package com.torvinix.domain.entity.tasks.detail

sealed class TaskInformationPartialState {

    /**
     * Returns the same instance, typed as the base class.
     */
    fun partial(): TaskInformationPartialState = this
    private val logMessage: String

    protected constructor(message: String) {
        logMessage = message
    }

    override fun toString(): String {
        return logMessage
    }

    data class Loading(
            val loading: Boolean
    ) : TaskInformationPartialState("Loading $loading")

    data class Error(
            val error: Throwable
    ) : TaskInformationPartialState("Error $error")

    data class TaskLoaded(
            val task: Task
    ) : TaskInformationPartialState("TaskLoaded $task")
}
