/*
 * A task list filter by completion kind. Its spinner uuid is its name, so two filters with the
 * same name share a uuid.
 */
package com.torvinix.domain.entity.tasks.list

import com.torvinix.domain.entity.common.SpinnerItem

data class TaskFilter(
    override val name: String,
    val type: FilterType
) : SpinnerItem {
    /**
     * The spinner identifier reuses the display name.
     */
    override val uuid: String = name

    enum class FilterType { ALL, COMPLETED, NOT_COMPLETED, IN_WORK, DELAYS, ANOTHER_WORKER }
}
