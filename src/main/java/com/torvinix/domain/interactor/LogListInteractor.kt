/*
 * Loads the operation journal and clears its older records, wrapping each result in states that
 * bracket it with loading flags. Clearing counts the matching records first, and it deletes and
 * reloads only when there are some.
 */
package com.torvinix.domain.interactor

import com.torvinix.domain.entity.logs.LogPartialState
import com.torvinix.domain.repository.LogRepository

import io.reactivex.Observable

import java.util.Calendar

import javax.inject.Inject

class LogListInteractor @Inject constructor(
    private val repository: LogRepository
) {

    /**
     * Loading(true) comes first and Loading(false) after the list; an empty journal gives
     * LogEmptyResult instead of an empty LogResult.
     */
    fun getLogs(): Observable<LogPartialState> {
        // concatWith adds Loading(false) only after the repository stream completes; an error ends
        // the stream without it.
        return repository.getAllLogs()
            .map {
                if (it.isEmpty()) LogPartialState.LogEmptyResult
                else LogPartialState.LogResult(it)
            }
            .startWith(LogPartialState.Loading(true))
            .concatWith(Observable.just(LogPartialState.Loading(false)))
    }

    /**
     * Deletes the records older than [date] on behalf of [user] and reloads the journal. When there
     * is nothing older than the date, only NothingToDelete with the date text is emitted.
     */
    fun getLogsAfter(date: Calendar, user: String): Observable<LogPartialState> {
        // The count comes paired with the date text that NothingToDelete carries. switchMap drops
        // an unfinished delete-and-reload if a new count arrives first.
        return repository.getLogCount(date)
            .switchMap { (count, dateText) ->
                if (count == 0) {
                    Observable.just<LogPartialState>(LogPartialState.NothingToDelete(dateText))
                } else {
                    // getLogs runs only after the deletion completes, so the reloaded list no
                    // longer holds the removed records.
                    repository.deleteLogsAfter(date, user)
                        .andThen(getLogs())
                }
            }
    }
}
