/*
 * Broadcasts issue choices and refresh requests: the issue relay starts with a placeholder and
 * replays the latest issue to new subscribers, while refresh replays nothing.
 */
package com.torvinix.domain.entity.rooms.detail.issue

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

class IssueAction {
    private val notifierIssueRelay: BehaviorRelay<Issue> = BehaviorRelay.createDefault(Issue.notSelected())
    private val notifierReloadRelay = PublishRelay.create<Unit>()

    /**
     * hide() exposes read-only Observables, so outside callers cannot push values.
     */
    val issues: Observable<Issue> = notifierIssueRelay.hide()
    val refresh: Observable<Unit> = notifierReloadRelay.hide()

    fun refresh() = notifierReloadRelay.accept(Unit)

    fun chosen(issue: Issue) = notifierIssueRelay.accept(issue)
}
