/*
 * Immutable state for showing one task's information.
 */
package com.torvinix.domain.entity.tasks.detail

import com.torvinix.domain.entity.common.AttributeElement
import com.torvinix.domain.entity.common.TaskInfo

/**
 * Only taskInfo must be given; task defaults to null and attributes to an empty list.
 */
data class TaskInformationViewState(
        val task: Task? = null,
        val attributes: List<AttributeElement<*>> = emptyList(),
        val taskInfo: TaskInfo
)
