/*
 * Returns the IssueExecutionDao from the injected AppDatabase, so consumers get this DAO through
 * injection rather than from the database itself.
 */
package com.torvinix.data.toothpick.provider

import com.torvinix.data.storage.database.AppDatabase
import com.torvinix.data.storage.database.dao.IssueExecutionDao

import javax.inject.Inject
import javax.inject.Provider

class IssueExecutionProvider @Inject constructor(
    private val database: AppDatabase
) : Provider<IssueExecutionDao> {

    override fun get(): IssueExecutionDao = database.issueExecutionDao()
}
