/*
 * Lists the room's photos and deletes one by id, reporting only completion.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.rooms.detail.photo.RoomPhoto
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Photos of the opened room.
 */
interface PhotoRepository {
    fun getPhotos(): Observable<List<RoomPhoto>>

    fun deletePhoto(id: String): Completable
}
