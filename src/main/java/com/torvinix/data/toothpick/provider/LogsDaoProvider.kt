/*
 * Returns the LogsDao from the injected LogDatabase rather than AppDatabase, so log entries stay
 * in the separate log file.
 */
package com.torvinix.data.toothpick.provider

import com.torvinix.data.storage.LogDatabase
import com.torvinix.data.storage.database.dao.LogsDao

import javax.inject.Inject
import javax.inject.Provider

class LogsDaoProvider @Inject constructor(
    private val database: LogDatabase
) : Provider<LogsDao> {

    override fun get(): LogsDao = database.logsDao()
}
