/*
 * Opens the Room database file named "database" as AppDatabase. Each get() call builds a new
 * AppDatabase instance, so whether one is shared depends on how the binding is scoped.
 */
package com.torvinix.data.toothpick.provider

import android.content.Context

import androidx.room.Room

import com.torvinix.data.storage.database.AppDatabase

import javax.inject.Inject
import javax.inject.Provider

/**
 * Класс, отвечающий за предоставление экземпляра [AppDatabase]
 *
 * @param context контекст
 *
 */
class DatabaseProvider @Inject constructor(
    val context: Context
) : Provider<AppDatabase> {

    override fun get(): AppDatabase = Room.databaseBuilder(
        context,
        AppDatabase::class.java, "database"
    ).build()
}
