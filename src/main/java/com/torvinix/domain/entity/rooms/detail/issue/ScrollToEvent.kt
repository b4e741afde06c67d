/*
 * Passes issue ids to scroll to from scrollTo callers on to subscribers of scroll.
 */
package com.torvinix.domain.entity.rooms.detail.issue

import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable

class ScrollToEvent {
    private val notifierScrollRelay = PublishRelay.create<String>()
    /**
     * hide() gives listeners a read-only stream; a PublishRelay replays nothing, so ids sent
     * before subscribing are lost.
     */
    val scroll: Observable<String> = notifierScrollRelay.hide()

    fun scrollTo(issueId: String) {
        notifierScrollRelay.accept(issueId)
    }
}
