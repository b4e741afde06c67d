/*
 * Wraps a relay of (loading flag, fragment type) pairs so that callers can push loading updates
 * and observe them without getting the relay itself.
 */
package com.torvinix.presentation.ui.rooms.detail.issue

import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.domain.entity.rooms.detail.issue.IssueFragmentType

import io.reactivex.Observable

class LoadingNotifier(private val relay: PublishRelay<Pair<Boolean, IssueFragmentType>>) {

    fun pushAction(action: Pair<Boolean, IssueFragmentType>) {
        relay.accept(action)
    }

    fun get(): Observable<Pair<Boolean, IssueFragmentType>> {
        return relay.hide()
    }
}
