/*
 * Keeps the current IssueExecutionShort in a relay that starts with an empty value. Each
 * subscriber to issueExecutionChanges first gets the latest value, then each later one passed to
 * setIssueExecution, delivered on the UI scheduler.
 */
package com.torvinix.data.service.preview.provider

import com.jakewharton.rxrelay2.BehaviorRelay
import com.torvinix.domain.entity.rooms.IssueExecutionShort
import com.torvinix.domain.system.SchedulersProvider

import io.reactivex.Observable

import javax.inject.Inject

class IssueExecutionProvider @Inject constructor(
    private val scheduler: SchedulersProvider
) {
    private val issueExecutionRelay = BehaviorRelay.createDefault<IssueExecutionShort>(IssueExecutionShort.empty())

    /**
     * hide() stops callers from casting back to the relay and pushing values themselves.
     */
    fun issueExecutionChanges(): Observable<IssueExecutionShort> = issueExecutionRelay.hide()
        .observeOn(scheduler.ui())

    /**
     * Falls back to empty() if the relay holds no value.
     */
    fun getValue(): IssueExecutionShort = issueExecutionRelay.value ?: IssueExecutionShort.empty()

    // Property form of getValue() for callers that read it as `value`.
    val value: IssueExecutionShort @JvmName("value") get() = getValue()

    fun setIssueExecution(issueExecution: IssueExecutionShort) {
        issueExecutionRelay.accept(issueExecution)
    }
}
