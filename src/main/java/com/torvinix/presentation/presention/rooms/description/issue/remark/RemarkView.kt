/*
 * Defines the intent streams that RemarkPresenter merges into partial states, and render, which
 * receives each reduced RemarkViewState.
 */
package com.torvinix.presentation.presention.rooms.description.issue.remark

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.issue.remark.Remark
import com.torvinix.domain.entity.rooms.detail.issue.remark.RemarkViewState

import io.reactivex.Observable

interface RemarkView : MvpView {

    /**
     * By default emits a single Unit, which triggers one load of the remark list.
     */
    fun initialIntent(): Observable<Unit> = Observable.just(Unit)

    fun createNewIntent(): Observable<Unit>

    fun remarkTextChangesIntent(): Observable<String>

    fun closeRemarkIntent(): Observable<Unit>

    fun saveRemarkIntent(): Observable<Unit>

    fun selectRemarkIntent(): Observable<Remark>

    fun deleteRemark(): Observable<Unit>

    fun render(state: RemarkViewState)
}
