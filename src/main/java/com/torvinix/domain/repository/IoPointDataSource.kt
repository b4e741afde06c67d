/*
 * Emits the IO point under edit as a PointIoCreation, the same type the IO creation repository
 * saves.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.rooms.detail.room3d.creation.PointIoCreation
import io.reactivex.Observable

/**
 * The IO point being edited.
 */
interface IoPointDataSource {
    fun getPoint(): Observable<PointIoCreation>
}
