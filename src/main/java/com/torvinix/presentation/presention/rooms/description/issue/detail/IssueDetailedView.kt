/*
 * Contract between the issue detail screen and its presenter: it renders each reduced state and
 * exposes status changes, start-executing taps and scroll requests as streams.
 */
package com.torvinix.presentation.presention.rooms.description.issue.detail

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.issue.detail.IssueDetailedViewState
import com.torvinix.domain.entity.rooms.detail.issue.detail.IssueDetalization

import io.reactivex.Observable

interface IssueDetailedView : MvpView {
    fun render(state: IssueDetailedViewState)
    fun changeStatus(): Observable<Pair<IssueDetalization.IssueStatus, String>>
    fun startExecuting(): Observable<Unit>
    fun requireScrollTo(): Observable<String>

}
