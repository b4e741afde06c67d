/*
 * Returns the ObjectDao from the injected AppDatabase, so consumers get the DAO through injection
 * rather than from the database.
 */
package com.torvinix.data.toothpick.provider

import com.torvinix.data.storage.database.AppDatabase
import com.torvinix.data.storage.database.dao.ObjectDao

import javax.inject.Inject
import javax.inject.Provider

class ObjectDaoProvider @Inject constructor(
    private val database: AppDatabase
) : Provider<ObjectDao> {

    override fun get(): ObjectDao = database.objectDao()
}
