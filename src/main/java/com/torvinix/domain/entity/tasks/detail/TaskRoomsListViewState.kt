/*
 * An immutable screen state for a task's rooms list in which every field has a default, so a state
 * built with no arguments is empty.
 */
package com.torvinix.domain.entity.tasks.detail

import com.torvinix.domain.entity.common.TaskInfo
import com.torvinix.domain.entity.rooms.list.Building
import com.torvinix.domain.entity.rooms.list.RoomsListItem

data class TaskRoomsListViewState (
    val task: TaskInfo = TaskInfo.noneTask(),
    val buildings: List<Building> = emptyList(),
    val rooms: List<RoomsListItem> = emptyList(),
    val taskProgress: Float = 0f,
    val roomsLoading: Boolean = false,
    val initialLoading: Boolean = false,
    val render: Render = Render.NONE
) {
    /**
     * A state built with defaults carries NONE, and each other value names one part of this state.
     */
    enum class Render { NONE, BUILDING, ROOMS, TASK_PROGRESS, TASK }

}
