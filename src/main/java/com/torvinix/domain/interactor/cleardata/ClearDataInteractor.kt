/*
 * Wraps the wipe of local data and the count of changed rooms in loading states for the clear-data
 * screen. Both methods use the same frame: Loading(true) comes first, then the result or an Error
 * in its place, then Loading(false) last. Loading(false) still follows a failure, because
 * onErrorReturn turns the failure into a normal item before concatWith adds the closing state.
 */
package com.torvinix.domain.interactor.cleardata

import com.torvinix.domain.entity.cleardata.ClearDataPartialState
import com.torvinix.domain.repository.ClearDataRepository

import io.reactivex.Observable
import io.reactivex.Single

import javax.inject.Inject

class ClearDataInteractor @Inject constructor(
    private val repository: ClearDataRepository
) {

    /**
     * Wipes the data on behalf of [userName]; [confirmationCode] is the room count the user typed
     * and is kept for the log. After the wipe no changed rooms are left, so the count is 0.
     */
    fun deleteData(userName: String, confirmationCode: String): Observable<ClearDataPartialState> {
        return repository.clearData()
            .andThen(Observable.just(ClearDataPartialState.DataCleared(0, userName, confirmationCode).partial()))
            .startWith(ClearDataPartialState.Loading(true))
            .onErrorReturn { ClearDataPartialState.Error(it) }
            .concatWith(Single.just(ClearDataPartialState.Loading(false)))
    }

    /**
     * Each count the repository emits becomes one ChangedRoomCount state. Loading(false) comes
     * only after that source completes.
     */
    fun loadChangedRoomCount(): Observable<ClearDataPartialState> {
        return repository.loadChangedRoomCount()
            .map { ClearDataPartialState.ChangedRoomCount(it).partial() }
            .startWith(ClearDataPartialState.Loading(true))
            .onErrorReturn { ClearDataPartialState.Error(it) }
            .concatWith(Single.just(ClearDataPartialState.Loading(false)))
    }
}
