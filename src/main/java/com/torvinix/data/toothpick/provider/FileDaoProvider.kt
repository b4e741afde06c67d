/*
 * Returns the FileDao from the injected AppDatabase, so consumers get the DAO through injection
 * rather than from the database.
 */
package com.torvinix.data.toothpick.provider

import com.torvinix.data.storage.database.AppDatabase
import com.torvinix.data.storage.database.dao.FileDao

import javax.inject.Inject
import javax.inject.Provider

class FileDaoProvider @Inject constructor(
    private val database: AppDatabase
) : Provider<FileDao> {

    override fun get(): FileDao = database.fileDao()
}
