/*
 * Answers the PREO check as an Observable of Boolean.
 */
package com.torvinix.domain.repository

import io.reactivex.Observable

/**
 * Tells whether the user is working on a PREO task.
 */
interface PreoTaskExecutingChecker {
    fun userExecutePreoTask(): Observable<Boolean>
}
