/*
 * Partial results of loading and editing room information, each a case of one sealed type so a
 * `when` over them can be exhaustive. The private constructor keeps every case inside this
 * declaration, and each case supplies a fixed log text.
 */
package com.torvinix.domain.entity.rooms.detail

import com.torvinix.domain.entity.rooms.detail.photo.RoomPhoto

sealed class RoomInformationPartialState private constructor(private val logMessage: String){

    /**
     * Returns this same instance typed as the base class, so any case can be used where the base
     * type is expected.
     */
    fun partial(): RoomInformationPartialState = this

    /**
     * Log text only, so a Room or photo list is printed through its own toString.
     */
    override fun toString(): String = logMessage

    data class RoomLoaded(val room: Room) : RoomInformationPartialState("Room $room")

    data class Loading(val loading: Boolean) : RoomInformationPartialState("Loading $loading")

    data class PhotosLoaded(val photos: List<RoomPhoto>) : RoomInformationPartialState("Photos $photos")

    data class PhotoDeleted(val photoId: String) : RoomInformationPartialState("Delete Photo with id $photoId")

    data class CardNotCorrect(val type: NotCorrectCardType) : RoomInformationPartialState("Card not correct")

    object CanAddIoData : RoomInformationPartialState("Can add io data")

    object AddIoDataScreenOpened: RoomInformationPartialState("")

    data class Error(val error: Throwable) : RoomInformationPartialState("Error $error")

    /**
     * Plain class rather than data class, so two instances with the same flag are not equal.
     */
    class HasUnsavedChanges(val flag: Boolean): RoomInformationPartialState("")

    object CloseFlow: RoomInformationPartialState(" Close flow witch close of Preo task")
}
