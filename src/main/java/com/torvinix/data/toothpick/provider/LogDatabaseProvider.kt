/*
 * Opens the Room database file "log_database" as LogDatabase, separate from the main "database"
 * file. Each get() call builds a new instance, so sharing depends on binding scope.
 */
package com.torvinix.data.toothpick.provider

import android.content.Context

import androidx.room.Room

import com.torvinix.data.storage.LogDatabase

import javax.inject.Inject
import javax.inject.Provider

/**
 * Класс, отвечающий за предоставление экземпляра [LogDatabase]
 *
 * @param context контекст
 *
 */
class LogDatabaseProvider @Inject constructor(
    val context: Context
) : Provider<LogDatabase> {

    override fun get(): LogDatabase = Room.databaseBuilder(
        context,
        LogDatabase::class.java, "log_database"
    ).build()
}
