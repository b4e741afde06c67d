/*
 * Declares what the issue flow presenter needs from its screen: a render method for each new state
 * and three Unit streams for user intents.
 */
package com.torvinix.presentation.presention.rooms.description.issue.flow

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.torvinix.domain.entity.rooms.detail.issue.IssueFlowViewState

import io.reactivex.Observable

interface IssueFlowView : MvpView {

    fun render(state: IssueFlowViewState)

    fun dialogClossedIntent(): Observable<Unit>

    fun closeAgreementIntent(): Observable<Unit>

    fun changePreoStatus(): Observable<Unit>
}
