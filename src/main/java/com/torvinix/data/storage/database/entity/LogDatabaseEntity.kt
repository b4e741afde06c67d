/*
 * Room table of log records. id stays null until insert, when autoGenerate lets SQLite assign it.
 */
package com.torvinix.data.storage.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "logs")
data class LogDatabaseEntity constructor(
    @PrimaryKey(autoGenerate = true)
    val id: Long? = null,
    val date: String,
    val operation: String,
    val result: String,
    val resultBool: Boolean,
    val accessSubject: String,
    val incorrectPassword: String,
    val additionalData: String
)
