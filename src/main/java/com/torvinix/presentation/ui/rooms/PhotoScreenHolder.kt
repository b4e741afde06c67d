/*
 * Lets a screen show or hide a room photo and report whether one is open.
 */
package com.torvinix.presentation.ui.rooms

import com.torvinix.domain.entity.rooms.detail.photo.RoomPhoto

interface PhotoScreenHolder {

    fun showPhoto(photo: RoomPhoto, roomName: () -> String)

    fun hidePhoto()

    fun getPhotoOpened(): Boolean

}
