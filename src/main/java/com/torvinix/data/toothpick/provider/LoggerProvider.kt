/*
 * Creates a new UserOperationLogger on each get() call. Every logger this provider makes receives
 * the same injected LogRepository and OperationRelay instances it was constructed with.
 */
package com.torvinix.data.toothpick.provider

import com.torvinix.domain.repository.LogRepository
import com.torvinix.domain.system.logging.OperationRelay
import com.torvinix.domain.system.logging.UserOperationLogger

import javax.inject.Inject
import javax.inject.Provider

class LoggerProvider @Inject constructor(
    private val logRepository: LogRepository,
    private val operationRelay: OperationRelay
) : Provider<UserOperationLogger> {

    override fun get(): UserOperationLogger = UserOperationLogger(logRepository, operationRelay)
}
