/*
 * Holds one room's list data and derives a RoomInfo summary from it once, at construction.
 */
package com.torvinix.domain.entity.rooms.list

import com.torvinix.domain.entity.home.LatestTasksItem
import com.torvinix.domain.entity.tasks.list.GlobalFilterType

data class RoomListElement(
    val uuid: String,
    val name: String,
    val number: String,
    val markName: String,
    val category: String,
    val issuesTotal: Int,
    val issuesCompleted: Int,
    val markId: String,
    val taskId: String?,
    val building: Building?,
    val isPreo: Boolean = false
) : RoomsListItem, LatestTasksItem {

    /**
     * Body property: set after construction, left out of data-class equality, and throws if read
     * before it is assigned.
     */
    lateinit var globalFilterType: GlobalFilterType

    val info = RoomInfo(name, category, number, uuid, markId, taskId, building?.name)

    data class Building(val id: String, val name: String)

    /**
     * Case-insensitive substring match; e.g. "lab" hits name "Lab 3" or category "LAB".
     */
    fun containsSearchString(search: String) = name.contains(search, true)
            || category.contains(search, true)
            || markName.contains(search, true)
            || number.contains(search, true)
}
