/*
 * Wraps one PublishRelay that every pusher and every listener of navigation actions shares.
 */
package com.torvinix.presentation.system.actions.relay

import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.presentation.system.actions.NavigationAction

import io.reactivex.Observable

/**
 * App-wide publish relay: subscribers only get actions pushed after they subscribe.
 */
class NavigationActionRelay(private val relay: PublishRelay<NavigationAction>) {

    /**
     * accept delivers the action at once, on the caller's thread, to every current subscriber;
     * with no subscriber it is lost.
     */
    fun pushAction(action: NavigationAction) {
        relay.accept(action)
    }

    fun get(): Observable<NavigationAction> {
        // hide() keeps callers from casting back to the relay and pushing into it.
        return relay.hide()
    }
}
