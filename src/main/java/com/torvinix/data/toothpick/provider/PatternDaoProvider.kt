/*
 * Returns the PatternDao from the injected AppDatabase, so consumers get the DAO through injection
 * rather than from the database itself.
 */
package com.torvinix.data.toothpick.provider

import com.torvinix.data.storage.database.AppDatabase
import com.torvinix.data.storage.database.dao.PatternDao

import javax.inject.Inject
import javax.inject.Provider

class PatternDaoProvider @Inject constructor(
    private val appDatabase: AppDatabase
) : Provider<PatternDao> {

    override fun get(): PatternDao = appDatabase.patternDao()
}
