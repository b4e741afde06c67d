/*
 * Declares a separate single-table Room database that stores log entity rows and exposes them only
 * through the logsDao accessor.
 */
package com.torvinix.data.storage

import androidx.room.Database
import androidx.room.RoomDatabase
import com.torvinix.data.storage.database.dao.LogsDao
import com.torvinix.data.storage.database.entity.LogDatabaseEntity

@Database(version = 1, entities = [LogDatabaseEntity::class], exportSchema = false)
abstract class LogDatabase : RoomDatabase() {
    abstract fun logsDao(): LogsDao
}
