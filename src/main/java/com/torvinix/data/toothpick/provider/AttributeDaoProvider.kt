/*
 * Returns the AttributeDao from the injected AppDatabase, so consumers get the DAO through
 * injection rather than from the database itself.
 */
package com.torvinix.data.toothpick.provider

import com.torvinix.data.storage.database.AppDatabase
import com.torvinix.data.storage.database.dao.AttributeDao

import javax.inject.Inject
import javax.inject.Provider

class AttributeDaoProvider @Inject constructor(
    private val database: AppDatabase
) : Provider<AttributeDao> {

    override fun get(): AttributeDao = database.attributeDao()
}
