/*
 * One recent task with its type name and rooms, shown in the list through LatestTasksItem.
 */
package com.torvinix.domain.entity.home

import com.torvinix.domain.entity.rooms.list.RoomListElement

data class LatestTask(
    val uuid:String,
    val name:String,
    val typeName:String,
    val rooms:List<RoomListElement>
):LatestTasksItem
