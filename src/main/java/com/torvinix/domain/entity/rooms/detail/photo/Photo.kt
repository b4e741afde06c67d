/*
 * Sealed marker interface with no members, implemented by AddPhoto and RoomPhoto.
 */
package com.torvinix.domain.entity.rooms.detail.photo

sealed interface Photo
