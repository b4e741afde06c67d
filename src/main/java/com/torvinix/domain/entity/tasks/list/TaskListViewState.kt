/*
 * Task list screen state; every field starts empty or null, so no survey kind is chosen yet.
 */
package com.torvinix.domain.entity.tasks.list

data class TaskListViewState(
    val tasks: List<TaskListElement> = emptyList(),
    val types: List<GlobalFilterType> = emptyList(),
    val equipments: List<EquipmentType> = emptyList(),
    val chosenType: GlobalFilterType? = null
)
