/*
 * Stored photo with id, uri and commentary; synchronized and deleted default to false.
 */
package com.torvinix.domain.entity.rooms.detail.photo

data class RoomPhoto(
	val id: String,
	val uri: String,
	val commentary: String,
	val synchronized: Boolean = false,
	val deleted: Boolean = false
): Photo
