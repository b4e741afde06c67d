/*
 * Plain value pairing a room's name with a JSON file name and extension.
 */
package com.torvinix.domain.entity.rooms.model3D

data class ModelRoom3D(
    val uuidRoomRelative: String,
    val nameRoom: String,
    val jsonFileName: String,
    val ext: String
)
