/*
 * Keeps the latest issue-exists flag in a behavior relay that starts at false, so every subscriber
 * to issueExistChanges at once gets the current value, then later updates.
 */
package com.torvinix.data.service.room

import com.jakewharton.rxrelay2.BehaviorRelay

import io.reactivex.Observable

class IssueExistsAction {

    private val relay: BehaviorRelay<Boolean> = BehaviorRelay.createDefault(false)

    fun notifyIssuesExists(isExists: Boolean) {
        relay.accept(isExists)
    }

    fun issueExistChanges(): Observable<Boolean> {
        return relay.hide()
    }

}
