package com.torvinix.domain.entity.rooms.list

/**
 * Информация о комнате
 */
data class RoomInfo(
    val name: String,
    val categoryName: String,
    val number: String,
    val uuid: String,
    val markId: String,
    val taskId: String?,
    val buildingName: String?
)
