/*
 * Subscribes at construction and writes every relayed operation to the log repository in arrival
 * order. A PublishRelay emits only to current subscribers.
 */
package com.torvinix.domain.system.logging

import com.torvinix.domain.repository.LogRepository
import io.reactivex.Observable
import javax.inject.Inject

class UserOperationLogger @Inject constructor(private val logRepository: LogRepository, operationRelay: OperationRelay) {

    init {
        // concatMap starts each write only after the previous one finishes. A failed write becomes
        // empty, so the subscription keeps logging later operations.
        operationRelay.get().concatMap {
            logOperation(it).onErrorResumeNext(Observable.empty<Unit>())
        }.subscribe()
    }

    private fun logOperation(operation: Operation<*, *>): Observable<Unit> =
            logRepository.createLog(operation.name, operation.result.getStringRepresentation(),
                    operation.result.success, operation.getAccessSubject(),
                    operation.getIncorrectPassword(), operation.getAdditionalData())
}
