/*
 * Gives the latest room rows only the inherited insert and delete methods.
 */
package com.torvinix.data.storage.database.dao

import androidx.room.Dao
import com.torvinix.data.storage.database.entity.LatestRoomEntity

@Dao
interface LatestRoomsDao : BaseDao<LatestRoomEntity>
