/*
 * Returns the CollectionDao from the injected AppDatabase, so consumers get the DAO through
 * injection rather than from the database itself.
 */
package com.torvinix.data.toothpick.provider

import com.torvinix.data.storage.database.AppDatabase
import com.torvinix.data.storage.database.dao.CollectionDao

import javax.inject.Inject
import javax.inject.Provider

class CollectionDaoProvider @Inject constructor(
    private val database: AppDatabase
) : Provider<CollectionDao> {

    override fun get(): CollectionDao = database.collectionDao()
}
