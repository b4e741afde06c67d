/*
 * Reads, counts, prunes and writes entries of the user operation log.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.logs.LogEntity
import io.reactivex.Completable
import io.reactivex.Observable
import java.util.Calendar

/**
 * The user operation log.
 */
interface LogRepository {
    fun getAllLogs(): Observable<List<LogEntity>>

    /**
     * Returns a count paired with a string for the given date.
     */
    fun getLogCount(date: Calendar): Observable<Pair<Int, String>>

    /**
     * Takes the acting user along with the cutoff date.
     */
    fun deleteLogsAfter(date: Calendar, user: String): Completable

    /**
     * Returns Observable<Unit>, not a Completable like the delete call.
     */
    fun createLog(
        operation: String,
        result: String,
        resultBool: Boolean,
        accessSubject: String,
        incorrectPassword: String,
        additionalData: String
    ): Observable<Unit>
}
