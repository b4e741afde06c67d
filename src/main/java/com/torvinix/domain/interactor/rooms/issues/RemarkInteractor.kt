/*
 * Wraps each remark repository call in a stream of partial view states: Loading(true) first, then
 * the result or an Error item in place of a failure, then Loading(false). Listing, saving and
 * deleting share this shape, while newRemark returns its state directly without a stream.
 */
package com.torvinix.domain.interactor.rooms.issues

import com.torvinix.domain.entity.rooms.detail.issue.remark.Remark
import com.torvinix.domain.entity.rooms.detail.issue.remark.RemarkPartialState
import com.torvinix.domain.repository.issues.RemarkRepository

import io.reactivex.Observable
import io.reactivex.Single

import javax.inject.Inject

class RemarkInteractor @Inject constructor(private val repository: RemarkRepository) {

    fun getRemarksList(): Observable<RemarkPartialState> {
        // onErrorReturn turns a failure into a normal Error item followed by completion, so
        // concatWith still appends Loading(false) after an error.
        return repository.getRemarkList()
            .map<RemarkPartialState> { RemarkPartialState.RemarksList(it).partial() }
            .startWith(RemarkPartialState.Loading(true))
            .onErrorReturn { RemarkPartialState.Error(it) }
            .concatWith(Single.just(RemarkPartialState.Loading(false)))
    }

    fun saveRemark(remark: Remark): Observable<RemarkPartialState> {
        return repository.saveRemark(remark)
            .map<RemarkPartialState> { RemarkPartialState.RemarkSaved(it).partial() }
            .startWith(RemarkPartialState.Loading(true))
            .onErrorReturn { RemarkPartialState.Error(it) }
            .concatWith(Single.just(RemarkPartialState.Loading(false)))
    }

    fun deleteRemark(remark: Remark): Observable<RemarkPartialState> {
        // The repository delete yields no value, so on completion the removed remark itself is
        // emitted as the DeleteRemark state.
        return repository.deleteRemark(remark)
            .andThen(Observable.just(RemarkPartialState.DeleteRemark(remark).partial()))
            .startWith(RemarkPartialState.Loading(true))
            .onErrorReturn { RemarkPartialState.Error(it) }
            .concatWith(Single.just(RemarkPartialState.Loading(false)))
    }

    fun newRemark() = RemarkPartialState.NewRemark(repository.newRemark())

}
