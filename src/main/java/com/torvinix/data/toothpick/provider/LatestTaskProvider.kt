/*
 * Returns the LatestTasksDao, obtained through latestTaskDao() on the injected AppDatabase, so
 * consumers get it through injection.
 */
package com.torvinix.data.toothpick.provider

import com.torvinix.data.storage.database.AppDatabase
import com.torvinix.data.storage.database.dao.LatestTasksDao

import javax.inject.Inject
import javax.inject.Provider

class LatestTaskProvider @Inject constructor(
    private val database: AppDatabase
) : Provider<LatestTasksDao> {

    override fun get(): LatestTasksDao = database.latestTaskDao()
}
